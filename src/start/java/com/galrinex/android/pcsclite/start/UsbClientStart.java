/*
 * A JUnit run under Robolectric of a client app's PC/SC calls through PcscLite to a card in a
 * UsbReaderStandIn device, printing every return code and answer. run installs the host, plugs in
 * the reader, binds, grants USB permission and inserts the card. It then opens a context and waits
 * for the card before connecting. pcsc and hCard are fields so that transmit can send APDUs on the
 * card handle that run sets after SCardConnect; a transmit call before that would use hCard 0.
 */
package com.galrinex.android.pcsclite.start;

import android.app.Application;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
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

import java.nio.charset.StandardCharsets;

import standin.PlainCard;
import standin.usb.ShadowPermissionDialogUsbManager;
import standin.usb.UsbReaderStandIn;

/**
 * A client app's PC/SC calls through PcscLite to the card in the USB reader stand-in.
 * mvn -q test -Dtest=UsbClientStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UsbClientStart implements PcscStatusCallback, PcscReaderCallback {
    private PcscLite pcsc;
    private int hCard;

    @Override
    public void onPcscBound(JniPcscLite bound) {
        System.out.println("onPcscBound");
    }

    @Override
    public void onPcscUnbound() {
    }

    @Override
    public void onPcscRefused(JniPcscLite refused, String message, int code) {
        System.out.println("onPcscRefused " + message);
    }

    @Override
    public void readerAttached(InterfaceDescription description, VendorDescription vendor) {
        System.out.println("readerAttached " + description.friendlyName + (vendor == null ? "" : " (" + vendor.product + ", " + vendor.manufacturer + ", " + vendor.serialNumber + ")"));
    }

    @Override
    public void readerDetached(InterfaceDescription description) {
        System.out.println("readerDetached " + description.friendlyName);
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
    }

    /**
     * Sends one APDU on hCard and prints it with the return code; the answer bytes are printed
     * only when the call returns 0.
     */
    private void transmit(String what, byte[] apdu) {
        BYTE_ARRAY answer = new BYTE_ARRAY();
        int rv = pcsc.SCardTransmit(hCard, apdu, answer);
        System.out.printf("SCardTransmit %s: %s -> 0x%08X %s%n", what, AndroidHost.hex(apdu), rv, rv == 0 ? AndroidHost.hex(answer.bytes) : "");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.install(app);
        UsbReaderStandIn reader = UsbReaderStandIn.plugIn(app);
        pcsc = new PcscLite(app);
        pcsc.register((PcscStatusCallback) this, null);
        pcsc.register((PcscReaderCallback) this, null);
        System.out.println("bindPcscService " + pcsc.bindPcscService());
        // Runs the queued service connection so the bind is delivered before the USB permission is
        // granted.
        AndroidHost.idle();
        ShadowPermissionDialogUsbManager.grant(app);
        // Lets the grant be handled before the card is inserted.
        AndroidHost.idle();
        reader.insertCard();

        LPDWORD context = new LPDWORD();
        System.out.printf("SCardEstablishContext 0x%08X%n", pcsc.SCardEstablishContext(2, context));
        int hContext = context.dwValue;
        BYTE_ARRAY readers = new BYTE_ARRAY();
        // Passes null for the length output that ChromeStart fills; the names are NUL-separated
        // with a closing double NUL, so "A\0B\0\0" prints as "A,B".
        System.out.printf("SCardListReaders 0x%08X %s%n", pcsc.SCardListReaders(hContext, readers, null),
                new String(readers.bytes, StandardCharsets.UTF_8).replace("\0\0", "").replace('\0', ','));
        SCARD_READERSTATE[] state = {new SCARD_READERSTATE()};
        state[0].szReader = "galriNex USB Smartcard Reader 00 00";
        // Waits, up to 5000 ms a call, until the event state has bit 0x20 set or a call returns
        // nonzero; copying the event state into the current state makes each call wait for a
        // change from the last report.
        while ((state[0].dwEventState & 0x20) == 0 && pcsc.SCardGetStatusChange(hContext, 5000, state) == 0) {
            state[0].dwCurrentState = state[0].dwEventState;
        }
        LPDWORD card = new LPDWORD();
        LPDWORD protocol = new LPDWORD();
        System.out.printf("SCardConnect 0x%08X%n", pcsc.SCardConnect(hContext, state[0].szReader, 2, 3, card, protocol));
        hCard = card.dwValue;
        BYTE_ARRAY name = new BYTE_ARRAY();
        BYTE_ARRAY atr = new BYTE_ARRAY();
        LPDWORD readerState = new LPDWORD();
        System.out.printf("SCardStatus 0x%08X%n", pcsc.SCardStatus(hCard, name, new LPDWORD(), readerState, protocol, atr, new LPDWORD()));
        System.out.printf("  reader %s, state 0x%X, protocol %s, ATR %s%n", new String(name.bytes, StandardCharsets.UTF_8),
                readerState.dwValue, protocol.dwValue == 2 ? "T=1" : "T=0", AndroidHost.hex(atr.bytes));
        System.out.printf("SCardBeginTransaction 0x%08X%n", pcsc.SCardBeginTransaction(hCard));
        // The SELECT header is CLA 0, INS A4, P1 4, P2 0 and Lc equal to the AID length, followed
        // by the AID; an AID of n bytes gives an APDU of n + 5 bytes.
        byte[] selectApplication = new byte[5 + PlainCard.AID.length];
        System.arraycopy(new byte[] {0, (byte) 0xA4, 4, 0, (byte) PlainCard.AID.length}, 0, selectApplication, 0, 5);
        System.arraycopy(PlainCard.AID, 0, selectApplication, 5, PlainCard.AID.length);
        transmit("SELECT application", selectApplication);
        transmit("READ BINARY with no file selected (rejected)", new byte[] {0, (byte) 0xB0, 0, 0, 4});
        transmit("SELECT file 0101", new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x01, 0x01});
        // Writes four bytes at offset 0 of file 0101, and the READ BINARY after it asks for four
        // bytes from the same offset.
        transmit("UPDATE BINARY", new byte[] {0, (byte) 0xD6, 0, 0, 4, (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
        transmit("READ BINARY", new byte[] {0, (byte) 0xB0, 0, 0, 4});
        transmit("GET CHALLENGE", new byte[] {0, (byte) 0x84, 0, 0, 8});
        // The begin and end of the transaction bracket all six APDUs.
        System.out.printf("SCardEndTransaction 0x%08X%n", pcsc.SCardEndTransaction(hCard, 0));
        BYTE_ARRAY vendor = new BYTE_ARRAY();
        int rv = pcsc.SCardGetAttrib(hCard, 0x10100, vendor); // SCARD_ATTR_VENDOR_NAME
        System.out.printf("SCardGetAttrib vendor name 0x%08X %s%n", rv, rv == 0 ? new String(vendor.bytes, StandardCharsets.UTF_8).trim() : "");
        System.out.printf("SCardDisconnect 0x%08X%n", pcsc.SCardDisconnect(hCard, 0));
        System.out.printf("SCardReleaseContext 0x%08X%n", pcsc.SCardReleaseContext(hContext));
        pcsc.unbindPcscService();
        System.out.println("unbindPcscService");
    }
}
