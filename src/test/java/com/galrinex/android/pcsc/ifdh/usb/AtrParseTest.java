package com.galrinex.android.pcsc.ifdh.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;

public class AtrParseTest {

    /** Sets the last byte to the TCK: the XOR of T0 up to it is zero. */
    static byte[] withTck(int... bytes) {
        byte[] atr = new byte[bytes.length];
        byte tck = 0;
        for (int i = 0; i < bytes.length; i++) {
            atr[i] = (byte) bytes[i];
            if (i > 0 && i < bytes.length - 1) {
                tck ^= atr[i];
            }
        }
        atr[atr.length - 1] = tck;
        return atr;
    }

    @Test
    public void t0OnlyKeepsTheDefaults() throws IOException {
        // TA1 96, TC1 guard time 2, TD1 T=0 with TC2 waiting integer 0x20; no TCK for T=0 alone.
        AtrParse atr = new AtrParse(new byte[] {0x3B, (byte) 0xD2, (byte) 0x96, 0x02, 0x40, 0x20, 0x11, 0x22});
        assertEquals(0, atr.currentProtocol());
        assertEquals(0x96, atr.maxFIDI());
        assertEquals(2, atr.guardTime());
        assertEquals(0x20, atr.waitTimeInteger());
        assertTrue(atr.canBenefitFromPPS());
    }

    @Test
    public void t1TakesIfscBwiAndCwi() throws IOException {
        AtrParse atr = new AtrParse(withTck(0x3B, 0x80, 0x81, 0x31, 0xFE, 0x45, 0));
        assertEquals(1, atr.currentProtocol());
        assertEquals(254, atr.IFSC());
        assertEquals(0x45, atr.waitTimeInteger()); // BWI 4, CWI 5
        assertFalse(atr.canBenefitFromPPS()); // TA1 absent: the default Fi/Di
    }

    @Test
    public void ta2SelectsSpecificMode() throws IOException {
        // TD1 T=0 with TA2 naming T=1: specific mode, no PPS.
        AtrParse atr = new AtrParse(withTck(0x3B, 0x90, 0x96, 0x10, 0x01, 0));
        assertEquals(1, atr.currentProtocol());
        assertFalse(atr.transmissionParametersNegotiable());
        assertFalse(atr.canBenefitFromPPS());
    }

    @Test
    public void t15GivesTheClockStop() throws IOException {
        AtrParse atr = new AtrParse(withTck(0x3B, 0x80, 0x80, 0x1F, 0xC3, 0));
        assertEquals(3, atr.clockStop());
    }

    private static void refused(byte[] atr) {
        try {
            new AtrParse(atr);
            fail("accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void badAtrsAreRefused() {
        refused(new byte[] {0x3C, 0x00});
        byte[] tooLong = new byte[33];
        tooLong[0] = 0x3B;
        refused(tooLong);
        byte[] badTck = withTck(0x3B, 0x80, 0x81, 0x31, 0xFE, 0x45, 0);
        badTck[badTck.length - 1] ^= 1;
        refused(badTck);
        refused(new byte[] {0x3B, (byte) 0x80, (byte) 0x81}); // TD1 announces TD2, which is missing
    }
}
