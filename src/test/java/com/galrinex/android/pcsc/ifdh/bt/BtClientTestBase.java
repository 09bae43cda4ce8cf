/*
 * Shared setup for the Bluetooth tests. Each test starts with the reader paired and one client
 * bound to the Bluetooth status service through BtReader and to the PC/SC service through
 * PcscLite. The class is itself the callback for both services. The callbacks that matter append
 * short text lines to events, so a test can compare the order of connects, disconnects, failures,
 * attaches and detaches through events.toString(). Setup clears events after binding, so only what
 * the test itself triggers is recorded.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.BtReader;
import com.galrinex.android.pcsclite.client.BtStatusCallback;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.bt.BtReaderStandIn;

/**
 * The Bluetooth reader stand-in paired, and a client bound to the Bluetooth status service with
 * BtReader and to the PC/SC service with PcscLite. Each subclass runs in a JVM of its own, as the
 * app runs in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BtClientTestBase implements BtStatusCallback, PcscStatusCallback, PcscReaderCallback {
    /**
     * Bluetooth address of the paired test reader; subclasses pass it to connect and expect it in
     * events.
     */
    static final String READER = "00:1B:DC:0F:30:01";
    /**
     * Name under which pcscd lists the Bluetooth reader once it is attached; it is used as
     * szReader and in SCardConnect.
     */
    static final String BT = "galriNex Bluetooth Smartcard Reader 00 00";

    Application app;
    BtReader bt;
    PcscLite pcsc;
    /**
     * Callback record in order of arrival, for example "connected " followed by the address; it is
     * cleared at the end of setup.
     */
    final List<String> events = new ArrayList<String>();

    @Before
    public void pairAndBind() {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        // The reader is paired before BtReader is created and bound, so it is already known when
        // the services come up.
        BtReaderStandIn.pair(READER, "galriNex Reader 3001", 0x1F00, true);
        bt = new BtReader(app);
        bt.register(this, null);
        assertTrue(bt.bindBtReader());
        pcsc = new PcscLite(app);
        // Each cast picks one register overload. This class implements both callback interfaces,
        // so an uncast call would be ambiguous.
        pcsc.register((PcscStatusCallback) this, null);
        pcsc.register((PcscReaderCallback) this, null);
        assertTrue(pcsc.bindPcscService());
        // Lets queued work run so the binding callbacks arrive before events is cleared.
        AndroidHost.idle();
        events.clear();
    }

    @Override
    public void onBtStatusBound(BtReader btReader) {
    }

    @Override
    public void onBtStatusUnbound() {
    }

    @Override
    public void btReaderConnected(String btAddr) {
        events.add("connected " + btAddr);
    }

    @Override
    public void btReaderDisconnected(String btAddr) {
        events.add("disconnected " + btAddr);
    }

    @Override
    public void btReaderFailedToConnect(String btAddr, int code) {
        events.add("failed " + btAddr + " " + code);
    }

    @Override
    public void btReaderConnectionProgress(String btAddr, int state) {
    }

    @Override
    public void onPcscBound(JniPcscLite bound) {
    }

    @Override
    public void onPcscUnbound() {
    }

    @Override
    public void onPcscRefused(JniPcscLite refused, String message, int code) {
    }

    @Override
    public void readerAttached(InterfaceDescription description, VendorDescription vendor) {
        // A null vendor records the bare reader name; otherwise the product and serial number
        // follow it.
        events.add("attached " + description.friendlyName + (vendor == null ? "" : " " + vendor.product + " " + vendor.serialNumber));
    }

    @Override
    public void readerDetached(InterfaceDescription description) {
        events.add("detached " + description.friendlyName);
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
    }
}
