/*
 * Shows the license screen and fills two heading views with version strings in square brackets:
 * the OpenSSL version reported by native code and the PC/SC-Lite version from the service.
 */
package com.galrinex.android.pcsclite.service.tabs;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.galrinex.android.pcsc.IPCService;
import com.galrinex.android.pcsc.ifdh.bt.IPCInterfaceBtStatus;
import com.galrinex.android.pcsclite.service.R;
import com.galrinex.android.pcsclite.service.TabInfo;

public class LicenseActivity extends Activity {

    /**
     * Bundles this tab's title text, icon and activity class into one TabInfo.
     */
    public static TabInfo tabInfo(Resources res) {
        return new TabInfo(res.getText(R.string.license_title).toString(), res.getDrawable(R.drawable.icon_license_tab), LicenseActivity.class);
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);
        
        TextView tv = (TextView) findViewById(R.id.licenseTitleOpenSSL);
        String ver = IPCInterfaceBtStatus.nativeOpenSslVersion();
        tv.setText("[" + ver + "]");

        tv = (TextView) findViewById(R.id.licenseTitlePcsc);
        // If pcscVersion() returned 1.8, this heading would read [PC/SC-Lite v1.8].
        ver = "PC/SC-Lite v" + IPCService.pcscVersion();
        tv.setText("[" + ver + "]");
    }
}
