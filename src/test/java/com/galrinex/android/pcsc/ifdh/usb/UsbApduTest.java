/*
 * Runs a card session over the USB reader. After permission and insertion, it waits for pcscd to
 * see the card, connects with T=0 or T=1 allowed, and gets T=1. It exchanges SELECT, UPDATE BINARY
 * and READ BINARY, and the answers show the card keeping the written bytes. It then flips the last
 * byte of the card's ATR and checks that the driver neither powers that card nor transmits to it.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

import org.junit.Test;

import standin.PlainCard;

public class UsbApduTest extends UsbClientTestBase {

    @Test
    public void apduGetsTheCardsAnswer() throws Exception {
        grant();
        reader.insertCard();
        LPDWORD context = new LPDWORD();
        assertEquals(0, pcsc.SCardEstablishContext(2, context));
        SCARD_READERSTATE state = new SCARD_READERSTATE();
        state.szReader = USB;
        // waitForState blocks until the reader state changes; the loop ends once
        // SCARD_STATE_PRESENT (0x20) appears.
        while ((waitForState(context.dwValue, state) & 0x20) == 0) {
        }
        LPDWORD card = new LPDWORD();
        LPDWORD protocol = new LPDWORD();
        // Share mode 2 is SCARD_SHARE_SHARED, and 3 allows both T=0 and T=1.
        assertEquals(0, pcsc.SCardConnect(context.dwValue, USB, 2, 3, card, protocol));
        assertEquals(2, protocol.dwValue); // T=1
        BYTE_ARRAY answer = new BYTE_ARRAY();
        // SELECT the file, UPDATE BINARY, READ BINARY: the card answers from what it holds.
        assertEquals(0, pcsc.SCardTransmit(card.dwValue, new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x01, 0x01}, answer));
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, answer.bytes);
        // Writes 12 34 at offset 4 of the selected file.
        assertEquals(0, pcsc.SCardTransmit(card.dwValue, new byte[] {0, (byte) 0xD6, 0, 4, 2, 0x12, 0x34}, answer));
        // Reads 3 bytes from offset 4: the two written bytes, the next byte still 0, and then 90
        // 00.
        assertEquals(0, pcsc.SCardTransmit(card.dwValue, new byte[] {0, (byte) 0xB0, 0, 4, 3}, answer));
        assertArrayEquals(new byte[] {0x12, 0x34, 0, (byte) 0x90, 0}, answer.bytes);
        assertEquals(0, pcsc.SCardDisconnect(card.dwValue, 0));
        pcsc.SCardReleaseContext(context.dwValue);
        // A card whose ATR fails its check is not talked to.
        reader.removeCard();
        // PlainCard.ATR is a static array, so the changed last byte stays for the rest of this
        // class's run.
        PlainCard.ATR[PlainCard.ATR.length - 1] ^= 1;
        reader.insertCard();
        // Calls the driver singleton directly, without going through pcscd; a GET CHALLENGE for 8
        // bytes returns null.
        assertFalse(NativeAccessToJavaUSB.getInstance().getReader().powerOn());
        assertNull(NativeAccessToJavaUSB.getInstance().transmit(new byte[] {0, (byte) 0x84, 0, 0, 8}));
    }
}
