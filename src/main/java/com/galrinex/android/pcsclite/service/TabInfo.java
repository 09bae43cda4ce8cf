/*
 * Holds a tab's title, its icon and the class its content Intent targets; the values are set at
 * construction and exposed only through getters.
 */
package com.galrinex.android.pcsclite.service;

import android.graphics.drawable.Drawable;

public class TabInfo {
	private String tabTitle;
	private Drawable tabIcon;
	private Class<?> tabClass;
	
	public TabInfo(String title, Drawable icon, Class<?> clazz) {
		tabTitle = title;
		tabIcon = icon;
		tabClass = clazz;
	}

	public String title() {
		return tabTitle;
	}

	public Drawable icon() {
		return tabIcon;
	}

	public Class<?> clazz() {
		return tabClass;
	}
}
