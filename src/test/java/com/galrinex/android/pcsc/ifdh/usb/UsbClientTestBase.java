/*
 * Shared setup for the USB tests. Each test starts with a PcscLite client bound to the PC/SC
 * service and the USB reader plugged in and handed to UsbAttachActivity, but with no USB
 * permission granted yet. A test therefore chooses when grant() lets the reader attach. An inner
 * Client records callbacks as text in events. waitForState wraps SCardGetStatusChange so a test
 * can step from one reader state to the next.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.usb.ShadowPermissionDialogUsbManager;
import standin.usb.UsbReaderStandIn;

/**
 * A PcscLite client bound to the service, and the USB reader stand-in plugged in through the
 * attach activity. Each subclass runs in a JVM of its own, as the app runs in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UsbClientTestBase {
    /**
     * Name pcscd gives the USB reader; tests use it as szReader and in SCardConnect.
     */
    static final String USB = "galriNex USB Smartcard Reader 00 00";

    Application app;
    PcscLite pcsc;
    /**
     * Callback record compared through toString(). It is cleared after binding, so the "bound"
     * entry from onPcscBound is not in it.
     */
    final List<String> events = new ArrayList<String>();
    UsbReaderStandIn reader;

    /**
     * A separate callback object. Because it implements both interfaces, each register call needs
     * a cast to pick its overload.
     */
    class Client implements PcscStatusCallback, PcscReaderCallback {
        @Override
        public void onPcscBound(JniPcscLite bound) {
            events.add("bound");
        }

        @Override
        public void onPcscUnbound() {
        }

        @Override
        public void onPcscRefused(JniPcscLite refused, String message, int code) {
        }

        @Override
        public void readerAttached(InterfaceDescription description, VendorDescription vendor) {
            // Attaches without vendor data are not recorded, so only attaches carrying product,
            // manufacturer and serial number appear.
            if (vendor != null) {
                events.add("attached " + description.friendlyName + " " + vendor.product + " " + vendor.manufacturer + " " + vendor.serialNumber);
            }
        }

        @Override
        public void readerDetached(InterfaceDescription description) {
            events.add("detached " + description.friendlyName);
        }

        @Override
        public void remoteServiceDoesNotSupportThisInterface() {
        }
    }

    @Before
    public void bindAndPlugIn() {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        pcsc = new PcscLite(app);
        Client client = new Client();
        pcsc.register((PcscStatusCallback) client, null);
        pcsc.register((PcscReaderCallback) client, null);
        assertTrue(pcsc.bindPcscService());
        AndroidHost.idle();
        events.clear();
        reader = UsbReaderStandIn.plugIn(app);
        // Starts the attach activity with ACTION_USB_DEVICE_ATTACHED for the plugged-in device. As
        // UsbAttachTest shows, this leaves a permission request for that device pending.
        Robolectric.buildActivity(UsbAttachActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device())).setup();
        AndroidHost.idle();
    }

    /**
     * Grants the pending USB permission and lets queued work run; the reader's attach follows from
     * this.
     */
    void grant() throws Exception {
        ShadowPermissionDialogUsbManager.grant(app);
        AndroidHost.idle();
    }

    /**
     * Uses the last event state minus SCARD_STATE_CHANGED (0x2) as the known state, so the call
     * blocks up to 10000 ms until the reader's state differs from what was last seen. For example,
     * after a report of 0x12 (EMPTY with the change bit), it waits from 0x10. A fresh state starts
     * at 0 (SCARD_STATE_UNAWARE) and returns at once. A nonzero result, such as a timeout, fails
     * the assert.
     */
    int waitForState(int hContext, SCARD_READERSTATE state) {
        state.dwCurrentState = state.dwEventState & ~0x2;
        assertEquals(0, pcsc.SCardGetStatusChange(hContext, 10000, new SCARD_READERSTATE[] {state}));
        return state.dwEventState;
    }
}
