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
import com.galrinex.android.pcsclite.start.ChromeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;

import standin.chrome.SmartCardConnectorStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChromeReaderStateTest {

    @Test
    public void readerStateThreadReportsEachReaderAttached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChromeStart.readersWithACard(app);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "chromium");
        SmartCardConnectorStandIn.install(app);
        Set<String> attached = new TreeSet<String>();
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
                synchronized (attached) {
                    attached.add(description.friendlyName + " " + description.interfaceName);
                }
            }

            @Override
            public void readerDetached(InterfaceDescription description) {
            }

            @Override
            public void remoteServiceDoesNotSupportThisInterface() {
            }
        }, null);
        assertTrue(pcsc.bindPcscService());
        for (int i = 0; i < 400 && attached.size() < 2; i++) {
            Thread.sleep(50);
        }
        synchronized (attached) {
            assertEquals("[galriNex Bluetooth Smartcard Reader 00 00 USB, galriNex USB Smartcard Reader 00 00 USB]", attached.toString());
        }
        pcsc.unbindPcscService();
    }
}
