/*
 * Main tabbed screen of the app: it loads the shared C++ runtime once and builds one tab from each
 * TabInfo.
 */
package com.galrinex.android.pcsclite.service;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.galrinex.android.pcsclite.service.tabs.AboutActivity;
import com.galrinex.android.pcsclite.service.tabs.LicenseActivity;
import com.galrinex.android.pcsclite.service.tabs.StatusActivity;

public class AndroidPcscLiteServiceActivity extends TabActivity {

	static {
		// Runs once, when the class is first loaded and before any instance is created.
		System.loadLibrary("c++_shared");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final TabHost tabHost = getTabHost();
		final Resources res = getResources();

		// Tabs appear in this order: Status, About, License.
		final TabInfo tabInfoArray[] = {StatusActivity.tabInfo(res), AboutActivity.tabInfo(res), LicenseActivity.tabInfo(res)};

		for (TabInfo tabInfo : tabInfoArray) {
			// The title serves as both the tab's tag and its indicator label.
			final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabInfo.title());
			tabSpec.setIndicator(tabInfo.title(), tabInfo.icon());
			tabSpec.setContent(new Intent(this, tabInfo.clazz()));
			tabHost.addTab(tabSpec);
		}
	}
}
