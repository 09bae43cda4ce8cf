/*
 * Checks that the main activity's TabHost holds the Status, About and License tabs in that order.
 * For each index it selects the tab and reads the current tab spec through Robolectric shadows. It
 * then compares the label, the tag, whether an icon is set, and the activity class named by the
 * tab's intent.
 */
package com.galrinex.android.pcsclite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import com.galrinex.android.pcsclite.service.tabs.AboutActivity;
import com.galrinex.android.pcsclite.service.tabs.LicenseActivity;
import com.galrinex.android.pcsclite.service.tabs.StatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    @Test
    public void mainWindowHasItsThreeTabsInOrder() {
        AndroidPcscLiteServiceActivity activity = Robolectric.setupActivity(AndroidPcscLiteServiceActivity.class);
        TabHost tabHost = activity.getTabHost();
        String[] titles = {"Status", "About", "License"};
        Class<?>[] classes = {StatusActivity.class, AboutActivity.class, LicenseActivity.class};
        // setCurrentTab must run first because getCurrentTabSpec reads whichever tab is current;
        // titles and classes are paired by index.
        for (int i = 0; i < titles.length; i++) {
            tabHost.setCurrentTab(i);
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabHost).getCurrentTabSpec());
            assertEquals(titles[i], spec.getIndicatorLabel());
            assertEquals(titles[i], tabHost.getCurrentTabTag());
            assertNotNull(spec.getIndicatorIcon());
            assertEquals(classes[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }
    }
}
