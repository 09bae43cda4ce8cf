package com.galrinex.android.pcsc.ifdh.usb;

import java.io.IOException;

/**
 * Reads an ATR once at construction; any interface byte that is absent leaves its field at the
 * default given below.
 */
public class AtrParse {
    public static final int PROTOCOL_T0 = 0;
    public static final int PROTOCOL_T1 = 1;
    public static final int PROTOCOL_T15 = 15;

    public static final int DEFAULT_FIDI = 17;
    public static final int MAX_LENGTH_ATR = 32;

    /*
    * According to ISO/IEC 7816-3 the ATR can have at most 32 bytes.
     */

    /* indicator variable to keep track of protocols supported */
    private boolean supportsT0 = true;
    private boolean supportsT1 = false;

    /* note that there is negotiable mode of operation and specific mode of operation.
   * this flag is taken from bit 8 of TA2 and tells whether the card can change
   * to the negotiable mode
     */
    private boolean supportsNegotiable = true;

    /* this value is different from supports negotiable*/
    private boolean negotiable = true;

    private boolean T15Present = false;

    /* raw values of interface elements */
    private int protocol = 0;
    private int FIDI = DEFAULT_FIDI;

    private int guardTimeFactor = 12;
    private int clockStopFeatures = 0;
    private int T0_WI = 10; /* waiting integer for T=0 */
    private int  T1_CWI = 13;/* character waiting integer for T=1 */
    private int T1_BWI = 4;  /* block waiting integer for T=1 */
    private int T1_IFSC = 32; /* information field size */

    /*
    * Parses the interface bytes of the ATR. In the format character T0 and in
    * each TDi, bits b5..b8 tell whether TA, TB, TC and TD follow, and bits
    * b1..b4 hold the historical byte count (T0) or the protocol (TDi).
     */
    public AtrParse(byte[] atr) throws IOException {
        int nextAtrOffset = 0;
        int countOfHistoricals = 0;
        byte furtherBytesBitMask = 0;
        byte byteValue = 0;

        int occurrenceOfT0 = 0;
        int occurrenceOfT1 = 0;
        int occurrenceOfT15 = 0;

        /*
        * Sanity checks */
        if (atr.length < 2 ) {
            throw new IOException("ATR too short");
        }
        // The first byte (TS) must be 0x3B or 0x3F; nothing else is accepted as an initial
        // character.
        if (atr[nextAtrOffset] != 0x3B &&
                atr[nextAtrOffset] != 0x3F) {
            throw new IOException("Invalid ATR");
        }
        if (atr.length > MAX_LENGTH_ATR) {
            throw new IOException("Invalid ATR (too long)");
        }

        /* the historical byte count is held in the t0 */
        furtherBytesBitMask = at(atr, ++nextAtrOffset);
        // The low nibble of T0 gives the historical byte count, 0..15.
        countOfHistoricals = HIST_BYTES_COUNT(furtherBytesBitMask);

        if (TA_PRESENT(furtherBytesBitMask)) {
            byteValue = at(atr, ++nextAtrOffset);
            // TA1 is stored raw: the high nibble is the Fi index and the low nibble is the Di
            // index. The default 17 is 0x11, which is index 1 for both.
            FIDI = (byteValue & 0xFF); /* convert to unsigned */
        }
        if (TB_PRESENT(furtherBytesBitMask)) {
            byteValue = at(atr, ++nextAtrOffset);
        }
        if (TC_PRESENT(furtherBytesBitMask)) {
            byteValue = at(atr, ++nextAtrOffset);
            guardTimeFactor = (byteValue & 0xFF);
        }
        if (TD_PRESENT(furtherBytesBitMask)) {
            furtherBytesBitMask = at(atr, ++nextAtrOffset);
            // If TD1 is absent, protocol stays at 0 (T=0).
            protocol = PROTOCOL(furtherBytesBitMask);

            /* T=1 as the first offered protocol replaces the default T=0 */
            if (protocol == PROTOCOL_T1) {
                supportsT0 = false;
                supportsT1 = true;
            }
            if (TA_PRESENT(furtherBytesBitMask)) {
                byteValue = at(atr, ++nextAtrOffset);
                // If TA2 is present, the card is in specific mode. The protocol in the low nibble
                // of TA2 then overrides the one from TD1.
                negotiable = false;
                protocol = PROTOCOL(byteValue);
                // If bit 8 of TA2 is clear, the card can switch to negotiable mode.
                supportsNegotiable = SUPPORTS_NEGOTIABLE_MODE(byteValue);
            }
            if (TB_PRESENT(furtherBytesBitMask)) {
                byteValue = at(atr, ++nextAtrOffset);
            }
            if (TC_PRESENT(furtherBytesBitMask)) {
                byteValue = at(atr, ++nextAtrOffset);
                T0_WI = (byteValue & 0xFF);
            }
            while (TD_PRESENT(furtherBytesBitMask)) {
                // -1 marks an absent byte, which keeps it distinct from every real value from 0 to
                // 255.
                int TA = -1, TB = -1, TC = -1;
                furtherBytesBitMask = at(atr, ++nextAtrOffset);

                if (TA_PRESENT(furtherBytesBitMask)) {
                    byteValue = at(atr, ++nextAtrOffset);
                    TA = byteValue & 0xFF;
                }
                if (TB_PRESENT(furtherBytesBitMask)) {
                    byteValue = at(atr, ++nextAtrOffset);
                    TB = byteValue & 0xFF;
                }
                if (TC_PRESENT(furtherBytesBitMask)) {
                    byteValue = at(atr, ++nextAtrOffset);
                    TC = byteValue & 0xFF;
                }
                if (PROTOCOL(furtherBytesBitMask) == PROTOCOL_T0) {
                    occurrenceOfT0++;
                    supportsT0 = true;
                }
                if (PROTOCOL(furtherBytesBitMask) == PROTOCOL_T1) {
                    occurrenceOfT1++;
                    supportsT1 = true;
                    if (TA != -1) {
                        T1_IFSC = TA & 0xFF; /* maximum size the card can receive */
                    }
                    if (TB != -1) {
                        byteValue = (byte) TB;
                        // For T=1, TB holds CWI in its low nibble and BWI in its high nibble. For
                        // example, 0x45 gives CWI 5 and BWI 4.
                        T1_CWI = byteValue &0x0F;
                        T1_BWI = (byteValue>>4)&0x0F;
                    }
                }
                if (PROTOCOL(furtherBytesBitMask) == PROTOCOL_T15) {
                    occurrenceOfT15++;
                    T15Present = true;
                    if (TA != -1 && occurrenceOfT15 == 1) {
                        // Only the first T=15 group sets the clock stop bits, taken from bits 8..7
                        // of its TA.
                        clockStopFeatures = (TA >> 6) & 0x3;
                    }
                }
                // This is checked after each TDi group, so a chain of TD bits cannot keep the loop
                // running past the 32-byte limit.
                if (nextAtrOffset >= MAX_LENGTH_ATR)
                    throw new IOException("Invalid ATR (parsing too long)");
            }
        }

        int end = nextAtrOffset + countOfHistoricals;

        /*
        * In case either T=1 or T=15 is present XOR test the ATR
         */
        if (supportsT1 || T15Present) {
            // TCK is absent only when T=0 alone is indicated, so the checksum is tested only when
            // T=1 or T=15 appears.
            if (!xorTest(atr)) {
                throw new IOException("Invalid ATR (LRC Failed)");
            }
        }
    }

    /* an interface byte that the ATR announces but does not hold makes it invalid */
    private byte at(byte[] atr, int offset) throws IOException {
        if (offset >= atr.length)
            throw new IOException("Invalid ATR (too short)");
        return atr[offset];
    }

    private int PROTOCOL(byte bitMask) {
        return bitMask&0x0F;
    }

    private boolean TA_PRESENT(byte bitMask) {
        return ((bitMask&0x10)!=0);
    }

    private boolean TB_PRESENT(byte bitMask) {
        return ((bitMask&0x20)!=0);
    }

    private boolean TC_PRESENT(byte bitMask) {
        return ((bitMask&0x40)!=0);
    }

    private boolean TD_PRESENT(byte bitMask) {
        return ((bitMask&0x80)!=0);
    }

    private int HIST_BYTES_COUNT(byte bitMask) {
        return bitMask&0x0F;
    }

    private boolean SUPPORTS_NEGOTIABLE_MODE(byte bitMask) {
        return ((bitMask&0x80)==0);
    }

    public int currentProtocol() {
        return protocol;
    }

    public int maxFIDI() {
        return FIDI;
    }

    public boolean transmissionParametersNegotiable() {
        return negotiable;
    }

    public boolean canBenefitFromPPS() {
        // PPS pays off only in negotiable mode and when TA1 asks for something other than the
        // default 0x11.
        return negotiable && FIDI != DEFAULT_FIDI;
    }

    public int TCCKST() {
        return 0;
    }

    public int guardTime() {
        return guardTimeFactor;
    }

    public int waitTimeInteger() {
        // For T=0 this returns WI. Otherwise it packs BWI and CWI as (BWI<<4)|CWI; with the
        // defaults that is (4<<4)|13 = 77.
        return (protocol == PROTOCOL_T0?T0_WI:((T1_BWI<<4)|T1_CWI));
    }

    public int clockStop() {
        return clockStopFeatures;
    }

    public int IFSC() {
        return T1_IFSC;
    }

    public int NAD() {
        return 0;
    }

    private boolean xorTest(byte[] atr) {
        boolean passed = true;
        byte result= 0;
        int iter = atr.length;
        // XORs every byte except TS, from T0 through TCK. A valid TCK makes the result zero.
        while (iter-- > 1) {
            result ^= atr[iter];
        }
        if (result != 0) {
            passed = false;
        }
        return (passed);
    }

}
