/*
 * Drives cyraren's Card directly through the USB manager against the UsbReaderStandIn device with
 * a card inserted. It prints each result in turn: open, the names, power on with the ATR fields it
 * parsed, status, one APDU, power off, status again and close.
 */
package com.galrinex.android.pcsclite.start;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cyraren.Card;
import standin.usb.UsbReaderStandIn;

/**
 * What the cyraren library's Card reads from the USB reader stand-in and its card.
 * mvn -q test -Dtest=CardStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CardStart {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        UsbReaderStandIn reader = UsbReaderStandIn.plugIn(app);
        reader.insertCard();
        Card card = new Card((UsbManager) app.getSystemService(Context.USB_SERVICE), reader.device());
        System.out.println("open " + card.open());
        System.out.println("reader " + card.getReaderName() + ", manufacturer " + card.getManufacturerName());
        System.out.println("PowerOn " + card.PowerOn());
        System.out.println("  ATR " + AndroidHost.hex(card.getAtr()) + ", protocol T=" + card.getProtocol()
                + ", historical bytes " + AndroidHost.hex(card.getHistory()) + ", IFSC " + card.getIfsc());
        System.out.println("getcardStatus " + card.getcardStatus());
        // transApdu fills out and stores the answer length in outLen[0]; copyOf trims out to that
        // length before printing, so the unused tail of the 258 bytes is not shown.
        byte[] out = new byte[258];
        int[] outLen = new int[1];
        byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        System.out.println("transApdu " + AndroidHost.hex(challenge) + " -> " + card.transApdu(challenge.length, challenge, outLen, out)
                + " " + AndroidHost.hex(Arrays.copyOf(out, outLen[0])));
        System.out.println("PowerOff " + card.PowerOff());
        // Printed again after PowerOff so the two getcardStatus results can be compared.
        System.out.println("getcardStatus " + card.getcardStatus());
        System.out.println("close " + card.close());
    }
}
