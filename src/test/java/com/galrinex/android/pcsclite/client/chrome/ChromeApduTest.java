/*
 * Sends one APDU end to end through the Chrome connector: ChromeStart sets up readers with a card,
 * Build.BRAND is set to "chromium", and SmartCardConnectorStandIn is installed before PcscLite is
 * built. The test binds, waits until the USB reader reports a card, connects, transmits, and then
 * disconnects and releases the context.
 */
package com.galrinex.android.pcsclite.client.chrome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.start.ChromeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.chrome.SmartCardConnectorStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChromeApduTest {

    @Test
    public void apduRoundTripThroughTheConnector() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChromeStart.readersWithACard(app);
        // The brand is set before PcscLite is constructed, as every Chrome test here does.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "chromium");
        SmartCardConnectorStandIn.install(app);
        PcscLite pcsc = new PcscLite(app);
        // Binding completes on another thread, so the test waits up to 10 seconds on the latch for
        // onPcscBound.
        CountDownLatch bound = new CountDownLatch(1);
        pcsc.register(new PcscStatusCallback() {
            @Override
            public void onPcscBound(JniPcscLite bound_) {
                bound.countDown();
            }

            @Override
            public void onPcscUnbound() {
            }

            @Override
            public void onPcscRefused(JniPcscLite refused, String message, int code) {
            }
        }, null);
        assertTrue(pcsc.bindPcscService());
        assertTrue(bound.await(10, TimeUnit.SECONDS));

        LPDWORD context = new LPDWORD();
        assertEquals(0, pcsc.SCardEstablishContext(2, context));
        SCARD_READERSTATE[] state = {new SCARD_READERSTATE()};
        state[0].szReader = "galriNex USB Smartcard Reader 00 00";
        // Each call waits up to 10000 for a change from the state last seen; the loop ends once
        // the present bit 0x20 is set.
        while ((state[0].dwEventState & 0x20) == 0) {
            state[0].dwCurrentState = state[0].dwEventState;
            assertEquals(0, pcsc.SCardGetStatusChange(context.dwValue, 10000, state));
        }
        LPDWORD card = new LPDWORD();
        LPDWORD protocol = new LPDWORD();
        // In PC/SC, share mode 2 is shared and protocol mask 3 allows T=0 or T=1; protocol
        // receives the one chosen.
        assertEquals(0, pcsc.SCardConnect(context.dwValue, state[0].szReader, 2, 3, card, protocol));
        SCARD_IO_REQUEST pci = new SCARD_IO_REQUEST();
        // The send PCI has to name the protocol chosen at connect time.
        pci.dwProtocol = protocol.dwValue;
        BYTE_ARRAY answer = new BYTE_ARRAY();
        // A case 3 command with two data bytes; the null receive PCI means none is read back.
        assertEquals(0, pcsc.SCardTransmitEx(card.dwValue, pci, new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x01, 0x01}, null, answer));
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, answer.bytes);
        assertEquals(0, pcsc.SCardDisconnect(card.dwValue, 0));
        assertEquals(0, pcsc.SCardReleaseContext(context.dwValue));
        pcsc.unbindPcscService();
    }
}
