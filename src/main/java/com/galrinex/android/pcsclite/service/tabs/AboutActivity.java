/*
 * Builds the About tab: tabInfo gives the tab host its title, icon and activity class, and
 * onCreate fills the version label.
 */
package com.galrinex.android.pcsclite.service.tabs;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.galrinex.android.pcsc.IPCService;
import com.galrinex.android.pcsclite.service.R;
import com.galrinex.android.pcsclite.service.TabInfo;

public class AboutActivity extends Activity {

    public static TabInfo tabInfo(Resources res) {
        return new TabInfo(res.getText(R.string.about_title).toString(), res.getDrawable(R.drawable.icon_about_tab), AboutActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // The label shows the main_pcsc_version string with the value of IPCService.pcscVersion()
        // appended directly after it.
        TextView tv = (TextView) findViewById(R.id.mainPcscVersion);
        tv.setText(getText(R.string.main_pcsc_version) + IPCService.pcscVersion());
    }
}
