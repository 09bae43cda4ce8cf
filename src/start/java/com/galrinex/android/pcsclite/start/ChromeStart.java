/*
 * A JUnit run under Robolectric of PcscLite on Chrome OS. readersWithACard first sets up the
 * service app's pcscd with a USB reader and a card. Build.BRAND is then set to chromium and
 * SmartCardConnectorStandIn is installed, so PcscLite binds to the connector, which passes the
 * PC/SC calls on to pcscd. The bound latch, counted down by onPcscBound, ties the bind callback to
 * the main run. After the PC/SC calls the connector is removed, and a fresh bind shows the result
 * without it.
 */
package com.galrinex.android.pcsclite.start;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.chrome.SmartCardConnectorStandIn;
import standin.usb.ShadowPermissionDialogUsbManager;
import standin.usb.UsbReaderStandIn;

/**
 * A client app on Chrome OS: PcscLite talks to the "Smart Card Connector" stand-in, which makes
 * the PC/SC calls on pcscd, here with the USB reader stand-in and its card.
 * mvn -q test -Dtest=ChromeStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ChromeStart implements PcscStatusCallback, PcscReaderCallback {
    /**
     * Counted down once by onPcscBound; run waits on it for up to ten seconds before its first
     * PC/SC call.
     */
    private final CountDownLatch bound = new CountDownLatch(1);

    @Override
    public void onPcscBound(JniPcscLite pcsc) {
        System.out.println("onPcscBound");
        bound.countDown();
    }

    @Override
    public void onPcscUnbound() {
        System.out.println("onPcscUnbound");
    }

    @Override
    public void onPcscRefused(JniPcscLite pcsc, String message, int code) {
    }

    @Override
    public void readerAttached(InterfaceDescription description, VendorDescription vendor) {
        System.out.println("  ReaderStateThread: readerAttached " + description.friendlyName);
    }

    @Override
    public void readerDetached(InterfaceDescription description) {
        System.out.println("  ReaderStateThread: readerDetached " + description.friendlyName);
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
    }

    /** The readers: the service app's pcscd with the USB reader stand-in attached and a card in it. */
    public static void readersWithACard(Application app) throws Exception {
        AndroidHost.install(app);
        UsbReaderStandIn reader = UsbReaderStandIn.plugIn(app);
        // Binds to the app's own package with the Interface extra set to IRemotePcscService;
        // BIND_AUTO_CREATE creates the service, and the empty connection only holds the bind.
        app.bindService(new Intent(AndroidHost.BIND_PCSC).setPackage(app.getPackageName()).putExtra("Interface", "IRemotePcscService"),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Runs the queued service connection before the USB permission is granted.
        AndroidHost.idle();
        ShadowPermissionDialogUsbManager.grant(app);
        // Lets the grant be handled before the card is inserted.
        AndroidHost.idle();
        reader.insertCard();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        readersWithACard(app);
        // Set after readersWithACard, so the service side was set up with the default brand and
        // only the PcscLite made below sees chromium.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "chromium");
        SmartCardConnectorStandIn connector = SmartCardConnectorStandIn.install(app);

        PcscLite pcsc = new PcscLite(app);
        pcsc.register((PcscStatusCallback) this, null);
        pcsc.register((PcscReaderCallback) this, null);
        System.out.println("bindPcscService " + pcsc.bindPcscService());
        // The await's result is not checked, so run goes on after ten seconds even if no bind
        // arrived; the sleep adds one more second before the first call.
        bound.await(10, TimeUnit.SECONDS);
        Thread.sleep(1000);

        LPDWORD context = new LPDWORD();
        System.out.printf("SCardEstablishContext 0x%08X%n", pcsc.SCardEstablishContext(2, context));
        int hContext = context.dwValue;
        BYTE_ARRAY readers = new BYTE_ARRAY();
        LPDWORD length = new LPDWORD();
        // The reader list comes back as NUL-separated names ending in a double NUL: with two
        // readers "A\0B\0\0" becomes "A\0B" and then "A,B". length receives the size the call
        // reports.
        System.out.printf("SCardListReaders 0x%08X %s (%d)%n", pcsc.SCardListReaders(hContext, readers, length),
                new String(readers.bytes, StandardCharsets.UTF_8).replace("\0\0", "").replace('\0', ','), length.dwValue);
        SCARD_READERSTATE[] state = {new SCARD_READERSTATE()};
        state[0].szReader = "galriNex USB Smartcard Reader 00 00";
        // Waits, 5000 ms per call, until the event state has bit 0x20 set or a call returns
        // nonzero; each pass copies the event state into the current state so the next call waits
        // for a change.
        while ((state[0].dwEventState & 0x20) == 0 && pcsc.SCardGetStatusChange(hContext, 5000, state) == 0) {
            state[0].dwCurrentState = state[0].dwEventState;
        }
        System.out.printf("SCardGetStatusChange %s event 0x%X ATR %s%n", state[0].szReader, state[0].dwEventState, AndroidHost.hex(state[0].rgbAtr));
        LPDWORD card = new LPDWORD();
        LPDWORD protocol = new LPDWORD();
        // protocol receives the protocol chosen at connect; it is printed here and reused as the
        // send protocol for SCardTransmitEx.
        System.out.printf("SCardConnect 0x%08X protocol %d%n", pcsc.SCardConnect(hContext, state[0].szReader, 2, 3, card, protocol), protocol.dwValue);
        int hCard = card.dwValue;
        BYTE_ARRAY name = new BYTE_ARRAY();
        BYTE_ARRAY atr = new BYTE_ARRAY();
        LPDWORD readerState = new LPDWORD();
        // Fresh LPDWORDs take the two outputs that are not printed; the name, state and ATR are
        // printed.
        System.out.printf("SCardStatus 0x%08X %s state 0x%X ATR %s%n", pcsc.SCardStatus(hCard, name, new LPDWORD(), readerState, protocol, atr, new LPDWORD()),
                new String(name.bytes, StandardCharsets.UTF_8), readerState.dwValue, AndroidHost.hex(atr.bytes));
        System.out.printf("SCardBeginTransaction 0x%08X%n", pcsc.SCardBeginTransaction(hCard));
        SCARD_IO_REQUEST pci = new SCARD_IO_REQUEST();
        pci.dwProtocol = protocol.dwValue;
        byte[] apdu = {0, (byte) 0x84, 0, 0, 8};
        BYTE_ARRAY answer = new BYTE_ARRAY();
        // The send header carries the connected protocol, and a fresh SCARD_IO_REQUEST takes the
        // receive header; the answer is printed only when the call returns 0.
        int rv = pcsc.SCardTransmitEx(hCard, pci, apdu, new SCARD_IO_REQUEST(), answer);
        System.out.printf("SCardTransmitEx %s -> 0x%08X %s%n", AndroidHost.hex(apdu), rv, rv == 0 ? AndroidHost.hex(answer.bytes) : "");
        System.out.printf("SCardEndTransaction 0x%08X%n", pcsc.SCardEndTransaction(hCard, 0));
        BYTE_ARRAY vendor = new BYTE_ARRAY();
        // 0x10100 is the vendor name attribute, as UsbClientStart notes; trim removes leading and
        // trailing characters up to space, NULs included.
        rv = pcsc.SCardGetAttrib(hCard, 0x10100, vendor);
        System.out.printf("SCardGetAttrib vendor name 0x%08X %s%n", rv, rv == 0 ? new String(vendor.bytes, StandardCharsets.UTF_8).trim() : "");
        System.out.printf("SCardDisconnect 0x%08X%n", pcsc.SCardDisconnect(hCard, 0));
        System.out.printf("SCardReleaseContext 0x%08X%n", pcsc.SCardReleaseContext(hContext));
        LPDWORD instance = new LPDWORD();
        // Opens a second context with scope 4 and prints its handle; the output text calls it the
        // keep-alive channel and calls its release local.
        System.out.printf("SCardEstablishContext scope 4 0x%08X: the keep-alive channel %d%n", pcsc.SCardEstablishContext(4, instance), instance.dwValue);
        System.out.printf("SCardReleaseContext of it 0x%08X (local)%n", pcsc.SCardReleaseContext(instance.dwValue));
        pcsc.unbindPcscService();
        System.out.println("unbindPcscService");

        connector.uninstall();
        // After uninstall, a fresh PcscLite shows what bindPcscService returns on chromium without
        // the connector.
        System.out.println("Without the connector: bindPcscService " + new PcscLite(app).bindPcscService());
    }
}
