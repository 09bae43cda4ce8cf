package com.galrinex.android.pcsclite.service;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
