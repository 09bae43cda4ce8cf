/*
 * Tests ApduCase's sorting of command APDUs into the ISO 7816-4 short and extended cases, with the
 * decoded Le and the offset at which command data starts.
 */
package com.galrinex.android.pcsc.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApduCaseTest {

    private static ApduCase of(int... bytes) {
        byte[] apdu = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            apdu[i] = (byte) bytes[i];
        }
        return new ApduCase(apdu);
    }

    @Test
    public void shortCases() {
        assertTrue(of(0, 0xA4, 0, 0).isCase(ApduCase.CASE.S1));
        ApduCase case2 = of(0, 0xB0, 0, 0, 0);
        assertTrue(case2.isCase(ApduCase.CASE.S2));
        // A short Le byte of 0 stands for 256.
        assertEquals(256, case2.m_Le);
        ApduCase case3 = of(0, 0xD6, 0, 0, 2, 1, 2);
        assertTrue(case3.isCase(ApduCase.CASE.S3));
        // Data starts after the 4 header bytes and the one-byte Lc.
        assertEquals(5, case3.indexOfData());
        assertFalse(case3.hasLe());
        ApduCase case4 = of(0, 0xA4, 4, 0, 2, 1, 2, 0x10);
        // isCase also takes a plain case number; 4 matches short case 4 here.
        assertTrue(case4.isCase(4));
        assertEquals(0x10, case4.m_Le);
        assertFalse(case4.isExtendedCase());
    }

    @Test
    public void extendedCases() {
        ApduCase case2 = of(0, 0xB0, 0, 0, 0, 0, 0);
        assertTrue(case2.isCase(ApduCase.CASE.E2));
        // A zero byte followed by a two-byte Le of 0x0000 stands for 65536.
        assertEquals(65536, case2.m_Le);
        ApduCase case3 = of(0, 0xD6, 0, 0, 0, 0, 2, 1, 2);
        assertTrue(case3.isCase(ApduCase.CASE.E3));
        // The zero byte and the two-byte Lc push the data to offset 7.
        assertEquals(7, case3.indexOfData());
        // Lc 0x0001, one data byte 0x09, then a two-byte Le of 0x0100 = 256.
        ApduCase case4 = of(0, 0xD6, 0, 0, 0, 0, 1, 9, 0x01, 0x00);
        assertTrue(case4.isCase(4));
        assertTrue(case4.isExtendedCase());
        assertEquals(256, case4.m_Le);
    }

    @Test
    public void tooShortIsInvalid() {
        // Three bytes are too few even for the header.
        assertTrue(of(0, 0xA4, 0).isInvalid());
        assertFalse(of(0, 0xA4, 0).isCase(1));
    }
}
