/*
 * Follows one card being inserted and removed through SCardGetStatusChange, expecting empty, then
 * present, then empty again.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import static org.junit.Assert.assertEquals;

import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

import org.junit.Test;

public class UsbCardPresenceTest extends UsbClientTestBase {

    @Test
    public void cardInsertionAndRemovalReachPcscd() throws Exception {
        grant();
        LPDWORD context = new LPDWORD();
        assertEquals(0, pcsc.SCardEstablishContext(2, context));
        SCARD_READERSTATE state = new SCARD_READERSTATE();
        state.szReader = USB;
        // Masking with 0x30 keeps only the EMPTY (0x10) and PRESENT (0x20) bits, so other flags do
        // not affect the comparison. This first call starts from state 0 and returns at once.
        assertEquals(0x10, waitForState(context.dwValue, state) & 0x30); // SCARD_STATE_EMPTY
        reader.insertCard();
        assertEquals(0x20, waitForState(context.dwValue, state) & 0x30); // SCARD_STATE_PRESENT
        reader.removeCard();
        assertEquals(0x10, waitForState(context.dwValue, state) & 0x30);
        pcsc.SCardReleaseContext(context.dwValue);
    }
}
