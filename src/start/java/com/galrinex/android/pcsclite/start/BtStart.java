/*
 * A JUnit run under Robolectric that drives BtReader and then PcscLite against devices paired
 * through BtReaderStandIn, printing each step and each callback. The class is its own callback for
 * both clients, so Bluetooth events and reader attaches and detaches are printed as they arrive
 * between the steps of run. run keeps a fixed order: install the host, pair, bind BtReader, bind
 * PcscLite, connect, then make the PC/SC calls. Each bind or connect is followed by an idle so the
 * main thread delivers what it queued.
 */
package com.galrinex.android.pcsclite.start;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.BtReader;
import com.galrinex.android.pcsclite.client.BtStatusCallback;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.bt.BtReaderStandIn;

/**
 * A client app with the Bluetooth reader stand-in: BtReader, then PC/SC through PcscLite.
 * mvn -q test -Dtest=BtStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BtStart implements BtStatusCallback, PcscStatusCallback, PcscReaderCallback {
    /**
     * READER is paired with the last pair argument true; SILENT is paired with false, and the text
     * printed when connecting to it says it does not answer.
     */
    static final String READER = "00:1B:DC:0F:30:01";
    static final String SILENT = "00:1B:DC:0F:30:99";

    @Override
    public void onBtStatusBound(BtReader btReader) {
        System.out.println("onBtStatusBound");
    }

    @Override
    public void onBtStatusUnbound() {
        System.out.println("onBtStatusUnbound");
    }

    @Override
    public void btReaderConnected(String btAddr) {
        System.out.println("  event: connected " + btAddr);
    }

    @Override
    public void btReaderDisconnected(String btAddr) {
        System.out.println("  event: disconnected " + btAddr);
    }

    @Override
    public void btReaderFailedToConnect(String btAddr, int code) {
        System.out.println("  event: failed to connect " + btAddr + " (" + code + ")");
    }

    @Override
    public void btReaderConnectionProgress(String btAddr, int state) {
        System.out.println("  event: progress " + btAddr + " state " + state);
    }

    @Override
    public void onPcscBound(JniPcscLite pcsc) {
    }

    @Override
    public void onPcscUnbound() {
    }

    @Override
    public void onPcscRefused(JniPcscLite pcsc, String message, int code) {
    }

    /**
     * Only attaches that come with a VendorDescription are printed; those with a null vendor pass
     * silently.
     */
    @Override
    public void readerAttached(InterfaceDescription description, VendorDescription vendor) {
        if (vendor != null) {
            System.out.println("  PC/SC readerAttached " + description.friendlyName + " (" + vendor.product + ", " + vendor.serialNumber + ")");
        }
    }

    /**
     * Only wireless readers are printed, so a detach of any other reader is left out of the trace.
     */
    @Override
    public void readerDetached(InterfaceDescription description) {
        if (description.isWireless) {
            System.out.println("  PC/SC readerDetached " + description.friendlyName);
        }
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        // Prints the reader status carried by each READER_STATUS_CHANGE broadcast, or -1 when the
        // intent has no such extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  broadcast READER_STATUS_CHANGE " + intent.getIntExtra("com.galrinex.android.pcsc.bt.intent.extra.BT_READER_STATUS", -1));
            }
        }, new IntentFilter("com.galrinex.android.pcsc.intent.action.READER_STATUS_CHANGE"));
        // READER's device is kept for the ACL_DISCONNECTED broadcast later in run; the headset is
        // paired with 0x0404 where the readers use 0x1F00.
        BluetoothDevice device = BtReaderStandIn.pair(READER, "galriNex Reader 3001", 0x1F00, true);
        BtReaderStandIn.pair("00:11:22:33:44:55", "Headset", 0x0404, false);
        BtReaderStandIn.pair(SILENT, "galriNex Reader 3099", 0x1F00, false);

        BtReader bt = new BtReader(app);
        bt.register(this, null);
        System.out.println("bindBtReader " + bt.bindBtReader());
        // Runs the queued service connection so the bind is delivered before getPairedReaders is
        // asked.
        AndroidHost.idle();
        System.out.println("getPairedReaders " + bt.getPairedReaders());
        PcscLite pcsc = new PcscLite(app);
        // The cast picks which register overload receives this, since the class implements both
        // callback interfaces.
        pcsc.register((PcscStatusCallback) this, null);
        pcsc.register((PcscReaderCallback) this, null);
        pcsc.bindPcscService();
        AndroidHost.idle();

        System.out.println("connect " + READER);
        System.out.println("connect returned " + bt.connect(READER));
        AndroidHost.idle();
        System.out.println("connectionState " + bt.connectionState() + ", connectionStateOf " + bt.connectionStateOf(READER));
        System.out.printf("driverVersion 0x%06X, readerVersion 0x%06X, cryptoVersion 0x%08X%n", bt.driverVersion(), bt.readerVersion(), bt.cryptoVersion());

        LPDWORD context = new LPDWORD();
        pcsc.SCardEstablishContext(2, context);
        SCARD_READERSTATE[] state = {new SCARD_READERSTATE()};
        state[0].szReader = "galriNex Bluetooth Smartcard Reader 00 00";
        // Loops until the event state has bit 0x20 set or a call returns nonzero; copying the
        // event state into the current state makes the next call wait, up to 5000 ms, for a change
        // from what was just reported.
        while ((state[0].dwEventState & 0x20) == 0 && pcsc.SCardGetStatusChange(context.dwValue, 5000, state) == 0) {
            state[0].dwCurrentState = state[0].dwEventState;
        }
        LPDWORD card = new LPDWORD();
        LPDWORD protocol = new LPDWORD();
        // The card handle and the chosen protocol come back in the two LPDWORDs; only the return
        // code is printed.
        System.out.printf("SCardConnect %s 0x%08X%n", state[0].szReader, pcsc.SCardConnect(context.dwValue, state[0].szReader, 2, 3, card, protocol));
        // GET CHALLENGE asking the card for eight bytes; the answer is printed only when
        // SCardTransmit returns 0.
        byte[] challenge = {0, (byte) 0x84, 0, 0, 8};
        BYTE_ARRAY answer = new BYTE_ARRAY();
        int rv = pcsc.SCardTransmit(card.dwValue, challenge, answer);
        System.out.printf("SCardTransmit %s -> 0x%08X %s%n", AndroidHost.hex(challenge), rv, rv == 0 ? AndroidHost.hex(answer.bytes) : "");
        System.out.printf("SCardDisconnect 0x%08X%n", pcsc.SCardDisconnect(card.dwValue, 0));
        pcsc.SCardReleaseContext(context.dwValue);

        System.out.println("ACL_DISCONNECTED " + READER);
        // Sends the system broadcast for a dropped Bluetooth link, naming READER's device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AndroidHost.idle();
        // Robolectric only records service starts, so any start caused by the broadcast is handed
        // here to the running service, and the idle after it runs what that queued.
        AndroidHost.deliverStartedServices(app);
        AndroidHost.idle();
        System.out.println("connectionState " + bt.connectionState());
        System.out.println("connect " + SILENT + " (does not answer)");
        System.out.println("connect returned " + bt.connect(SILENT));
        AndroidHost.idle();
        // Both clients are unbound before the brand changes, so the last step starts from a fresh
        // BtReader.
        bt.unbindBtReader();
        pcsc.unbindPcscService();
        System.out.println("unbindBtReader");

        // Build.BRAND is set to chromium only at the end, so every earlier step ran with the
        // default brand, and the fresh BtReader's bindBtReader result shows the Chrome OS path.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "chromium");
        System.out.println("On Chrome OS: bindBtReader " + new BtReader(app).bindBtReader());
    }
}
