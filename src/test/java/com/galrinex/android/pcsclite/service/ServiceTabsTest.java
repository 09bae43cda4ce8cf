/*
 * Tests what the Status and License tabs show once the main activity is set up after
 * AndroidHost.install. Each tab is opened by index through AndroidHost.launchTab, 0 for Status and
 * 2 for License.
 */
package com.galrinex.android.pcsclite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTabsTest {
    AndroidPcscLiteServiceActivity main;

    /**
     * Runs before each test, so every test starts from a freshly set-up main activity.
     */
    @Before
    public void startApp() {
        AndroidHost.install(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(AndroidPcscLiteServiceActivity.class).setup().get();
    }

    @Test
    public void statusTabShowsEachReaderWithItsCardState() {
        ActivityController<? extends Activity> status = AndroidHost.launchTab(main, 0);
        // The rows fill in asynchronously, so the test idles until both readers are listed and
        // both report no card. assertTrue fails if idleUntil returns false.
        assertTrue(AndroidHost.idleUntil(() -> AndroidHost.statusRows(status.get()).size() == 2
                && AndroidHost.statusRows(status.get()).stream().allMatch(row -> row.endsWith("Card not present"))));
        List<String> rows = AndroidHost.statusRows(status.get());
        // Sorted so the comparison does not depend on the order the readers are listed in.
        rows.sort(null);
        assertEquals(Arrays.asList(
                "galriNex Bluetooth Smartcard Reader  (Bluetooth) |   Detached |   Card not present",
                "galriNex USB Smartcard Reader  (USB) |   Detached |   Card not present"), rows);
        // Takes the launched tab through pause, stop and destroy after the check.
        status.pause().stop().destroy();
    }

    @Test
    public void licenseTabShowsBothVersionsInBrackets() {
        Activity license = AndroidHost.launchTab(main, 2).get();
        String openSsl = ((TextView) license.findViewById(R.id.licenseTitleOpenSSL)).getText().toString();
        // Only the shape of the OpenSSL title is checked, so any three-part release number passes;
        // the PC/SC-Lite title below is matched exactly.
        assertTrue(openSsl, openSsl.matches("\\[OpenSSL \\d+\\.\\d+\\.\\d+.*\\]"));
        assertEquals("[PC/SC-Lite v1.9.9]", ((TextView) license.findViewById(R.id.licenseTitlePcsc)).getText().toString());
    }
}
