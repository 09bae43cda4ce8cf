/*
 * Connects the paired Bluetooth reader, waits with SCardGetStatusChange until pcscd reports a
 * card, and checks the card's ATR against PlainCard.ATR. It then sends one SELECT through
 * SCardConnect and SCardTransmit and expects the file-not-found status. The PC/SC calls only
 * succeed after bt.connect has returned 0.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

import org.junit.Test;

import standin.PlainCard;

public class BtApduTest extends BtClientTestBase {

    @Test
    public void apduReachesTheCardInTheBluetoothReader() {
        assertEquals(0, bt.connect(READER));
        LPDWORD context = new LPDWORD();
        assertEquals(0, pcsc.SCardEstablishContext(2, context));
        SCARD_READERSTATE[] state = {new SCARD_READERSTATE()};
        state[0].szReader = BT;
        // Each pass copies the last event state into dwCurrentState, so the next call waits up to
        // 10000 ms for a change. The first pass starts from 0 (SCARD_STATE_UNAWARE) and returns at
        // once. The loop ends when SCARD_STATE_PRESENT (0x20) is set.
        while ((state[0].dwEventState & 0x20) == 0) {
            state[0].dwCurrentState = state[0].dwEventState;
            assertEquals(0, pcsc.SCardGetStatusChange(context.dwValue, 10000, state));
        }
        assertArrayEquals(PlainCard.ATR, state[0].rgbAtr);
        LPDWORD card = new LPDWORD();
        LPDWORD protocol = new LPDWORD();
        // Share mode 2 is SCARD_SHARE_SHARED, and preferred protocols 3 allow both T=0 and T=1.
        assertEquals(0, pcsc.SCardConnect(context.dwValue, BT, 2, 3, card, protocol));
        BYTE_ARRAY answer = new BYTE_ARRAY();
        assertEquals(0, pcsc.SCardTransmit(card.dwValue, new byte[] {0, (byte) 0xA4, 0, 0, 2, 0x7F, 0x7F}, answer));
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, answer.bytes); // no such file
        assertEquals(0, pcsc.SCardDisconnect(card.dwValue, 0));
        pcsc.SCardReleaseContext(context.dwValue);
    }
}
