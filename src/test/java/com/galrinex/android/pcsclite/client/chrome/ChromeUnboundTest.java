/*
 * With Build.BRAND set to "chromium" and no connector installed, binding fails and calls made
 * without a binding return 0x8010001D (SCARD_E_NO_SERVICE).
 */
package com.galrinex.android.pcsclite.client.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsclite.client.PcscLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChromeUnboundTest {
    PcscLite pcsc;

    @Before
    public void onChromeOs() {
        // Runs before each test, so the brand is set before PcscLite is created.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "chromium");
        pcsc = new PcscLite(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bindFailsWhenNothingAnswersThePing() {
        assertFalse(pcsc.bindPcscService());
    }

    @Test
    public void callsBeforeBindingReturnTheUnboundCode() {
        assertEquals(0x8010001D, pcsc.SCardEstablishContext(2, new LPDWORD())); // SCARD_E_NO_SERVICE
        // Any context value gets the same code, since no call reaches a service.
        assertEquals(0x8010001D, pcsc.SCardCancel(1));
    }
}
