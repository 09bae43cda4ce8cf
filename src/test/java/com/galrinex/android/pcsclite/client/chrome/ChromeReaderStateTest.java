/*
 * Checks the reader callbacks that PcscLite delivers through the thread named ReaderStateThread:
 * an attach for each reader, then one detach when the USB reader is unplugged. It also measures
 * that thread's CPU time while a card state change is pending, to show it waits rather than spins.
 * Callbacks arrive on another thread, so every access to events is synchronized on the list.
 */
package com.galrinex.android.pcsclite.client.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.start.AndroidHost;
import com.galrinex.android.pcsclite.start.ChromeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import standin.chrome.SmartCardConnectorStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChromeReaderStateTest {

    @Test
    public void readerStateThreadReportsEachReaderAttachedAndOneThatGoesAwayDetached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChromeStart.readersWithACard(app);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "chromium");
        SmartCardConnectorStandIn connector = SmartCardConnectorStandIn.install(app);
        List<String> events = new ArrayList<String>();
        PcscLite pcsc = new PcscLite(app);
        pcsc.register(new PcscStatusCallback() {
            @Override
            public void onPcscBound(JniPcscLite bound) {
            }

            @Override
            public void onPcscUnbound() {
            }

            @Override
            public void onPcscRefused(JniPcscLite refused, String message, int code) {
            }
        }, null);
        pcsc.register(new PcscReaderCallback() {
            @Override
            public void readerAttached(InterfaceDescription description, VendorDescription vendor) {
                synchronized (events) {
                    events.add("attached " + description.friendlyName + " " + description.interfaceName);
                }
            }

            @Override
            public void readerDetached(InterfaceDescription description) {
                synchronized (events) {
                    events.add("detached " + description.friendlyName);
                }
            }

            @Override
            public void remoteServiceDoesNotSupportThisInterface() {
            }
        }, null);
        assertTrue(pcsc.bindPcscService());
        // Polls every 50 ms for up to 400 rounds (20 s) until both attach events have arrived.
        for (int i = 0; i < 400 && events.size() < 2; i++) {
            Thread.sleep(50);
        }
        // The card shows up in the USB reader: a change of state alone, on which the thread waits on and does not spin.
        AndroidHost.idle();
        Thread.sleep(1000);
        // get() throws if no thread has that name, which fails the test.
        Thread stateThread = Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("ReaderStateThread")).findFirst().get();
        long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(stateThread.getId());
        Thread.sleep(1000);
        // Thread CPU time is in nanoseconds, so 50000000 is 50 ms over the one-second sleep.
        assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(stateThread.getId()) - cpu < 50000000L); // under 50 ms a second
        connector.unplug("galriNex USB Smartcard Reader 00 00");
        for (int i = 0; i < 400 && events.size() < 3; i++) {
            Thread.sleep(50);
        }
        // The extra wait gives any further events time to arrive, so the check below can show that
        // exactly one detach came.
        Thread.sleep(500);
        synchronized (events) {
            // A TreeSet sorts the two attach events, so either arrival order passes.
            assertEquals("[attached galriNex Bluetooth Smartcard Reader 00 00 USB, attached galriNex USB Smartcard Reader 00 00 USB]",
                    new TreeSet<String>(events.subList(0, 2)).toString());
            assertEquals("[detached galriNex USB Smartcard Reader 00 00]", events.subList(2, events.size()).toString());
        }
        pcsc.unbindPcscService();
    }
}
