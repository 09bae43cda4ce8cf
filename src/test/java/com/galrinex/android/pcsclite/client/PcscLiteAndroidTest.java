/*
 * Drives PcscLite against the service that AndroidHost sets up: binding, establishing a context,
 * listing readers, reading and waiting on reader state, cancelling the wait, and releasing. A
 * second test exports LicenseServiceStandIn for the licence binding and expects a refusal instead
 * of a bind. Status records what the callbacks report; the tests call AndroidHost.idle after
 * bindPcscService so the callbacks have run before they are checked.
 */
package com.galrinex.android.pcsclite.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galrinex.android.enterprise.credential.service.LicenseServiceStandIn;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PcscLiteAndroidTest {
    static final String BT = "galriNex Bluetooth Smartcard Reader 00 00";
    static final String USB = "galriNex USB Smartcard Reader 00 00";

    /**
     * Keeps the bound object and the refusal text, so tests can assert after AndroidHost.idle has
     * delivered the callbacks.
     */
    static class Status implements PcscStatusCallback {
        JniPcscLite bound;

        @Override
        public void onPcscBound(JniPcscLite pcsc) {
            bound = pcsc;
        }

        @Override
        public void onPcscUnbound() {
        }

        @Override
        public void onPcscRefused(JniPcscLite pcsc, String message, int code) {
            refused = message + " " + code;
        }

        /**
         * Holds the message and code joined by one space, for example the NO_KEY text followed by
         * " 1".
         */
        String refused;
    }

    @Test
    public void pcscCallsReachTheServiceDaemon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before PcscLite is built, so the binding it makes can be served.
        AndroidHost.install(app);
        final PcscLite pcsc = new PcscLite(app);
        Status status = new Status();
        pcsc.register(status, null);
        assertTrue(pcsc.bindPcscService());
        AndroidHost.idle();
        assertSame(pcsc, status.bound);

        LPDWORD context = new LPDWORD();
        // 2 is SCARD_SCOPE_SYSTEM in PC/SC.
        assertEquals(0, pcsc.SCardEstablishContext(2, context));
        final int hContext = context.dwValue;
        BYTE_ARRAY readers = new BYTE_ARRAY();
        LPDWORD length = new LPDWORD();
        // The names come back as a multi-string in which each name ends in NUL and one extra NUL
        // ends the list; their order is not fixed, so both orders are accepted.
        assertEquals(0, pcsc.SCardListReaders(hContext, readers, length));
        String names = new String(readers.bytes, "UTF-8");
        assertTrue(names, names.equals(BT + "\0" + USB + "\0\0") || names.equals(USB + "\0" + BT + "\0\0"));
        // The length counts every byte, terminators included.
        assertEquals(readers.bytes.length, length.dwValue);

        final SCARD_READERSTATE[] states = {new SCARD_READERSTATE(), new SCARD_READERSTATE()};
        states[0].szReader = BT;
        states[1].szReader = USB;
        // A timeout of 0 returns the current state at once without waiting.
        assertEquals(0, pcsc.SCardGetStatusChange(hContext, 0, states));
        for (SCARD_READERSTATE rs : states) {
            // Masking 0x30 keeps the empty and present bits, so this checks empty and not present.
            assertEquals(0x10, rs.dwEventState & 0x30); // SCARD_STATE_EMPTY
            // Copying the event state into the current state makes the next call wait for a change
            // from it.
            rs.dwCurrentState = rs.dwEventState;
        }

        // A wait with no time limit returns SCARD_E_CANCELLED once SCardCancel is called.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A timeout of -1 is the unlimited wait, so only the cancel can end it.
        Future<Integer> waiting = executor.submit(() -> pcsc.SCardGetStatusChange(hContext, -1, states));
        // The wait may not have started when a cancel arrives, so the cancel repeats every 100 ms
        // for up to 50 tries (5 s) until the future completes.
        for (int i = 0; i < 50 && !waiting.isDone(); i++) {
            Thread.sleep(100);
            assertEquals(0, pcsc.SCardCancel(hContext));
        }
        assertEquals(0x80100002, (int) waiting.get(5, TimeUnit.SECONDS));
        executor.shutdown();
        assertEquals(0, pcsc.SCardReleaseContext(hContext));
        pcsc.unbindPcscService();
    }

    @Test
    public void licenceServiceRefusesWithoutKey() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        // With this licence service exported, binding must end in onPcscRefused and never in
        // onPcscBound.
        AndroidHost.exportService(app, AndroidHost.BIND_LICENSE, AndroidHost.ENTERPRISE_SERVICE, new LicenseServiceStandIn());
        PcscLite pcsc = new PcscLite(app);
        Status status = new Status();
        pcsc.register(status, null);
        assertTrue(pcsc.bindPcscService());
        AndroidHost.idle();
        assertEquals(LicenseServiceStandIn.NO_KEY + " 1", status.refused);
        assertNull(status.bound);
    }
}
