package standin;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for a smart card, shared by the reader stand-ins: a T=1 card with one application and
 * one small transparent file. It answers each APDU from what it was sent.
 * SELECT by AID or file id, READ BINARY and UPDATE BINARY on the selected file, GET CHALLENGE.
 */
public class PlainCard {
    /** T=1 only, IFSC 254, BWI 4, CWI 5, the historical bytes "galriNex" 01 00, and TCK. */
    public static final byte[] ATR = withTck(new byte[] {0x3B, (byte) 0x8A, (byte) 0x81, 0x31, (byte) 0xFE, 0x45,
            'g', 'a', 'l', 'r', 'i', 'N', 'e', 'x', 0x01, 0x00, 0});
    /** The application's identifier. */
    public static final byte[] AID = {(byte) 0xF0, 'P', 'L', 'A', 'I', 'N', 0x01};
    /** The transparent file's identifier. */
    public static final int FILE_ID = 0x0101;

    private final byte[] memory = new byte[64];
    private final SecureRandom random = new SecureRandom();
    private boolean fileSelected;

    private static byte[] withTck(byte[] atr) {
        byte tck = 0;
        for (int i = 1; i < atr.length - 1; i++) {
            tck ^= atr[i];
        }
        atr[atr.length - 1] = tck;
        return atr;
    }

    /** A cold or warm reset: nothing is selected. */
    public synchronized byte[] reset() {
        fileSelected = false;
        return ATR.clone();
    }

    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if (apdu[0] != 0x00) {
            return sw(0x6E00);
        }
        int p1p2 = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length < 5 + lc) {
            return sw(0x6700);
        }
        byte[] data = Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : apdu.length, apdu.length > 5 ? 5 + lc : apdu.length);
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length == 6 + lc ? apdu[5 + lc] & 0xFF : -1;
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return select(apdu[2] & 0xFF, data);
            case 0xB0:
                if (!fileSelected) {
                    return sw(0x6986);
                }
                if (p1p2 >= memory.length) {
                    return sw(0x6B00);
                }
                int count = Math.min(le <= 0 ? 256 : le, memory.length - p1p2);
                return answer(Arrays.copyOfRange(memory, p1p2, p1p2 + count), 0x9000);
            case 0xD6:
                if (!fileSelected) {
                    return sw(0x6986);
                }
                if (p1p2 + data.length > memory.length) {
                    return sw(0x6B00);
                }
                System.arraycopy(data, 0, memory, p1p2, data.length);
                return sw(0x9000);
            case 0x84:
                if (le <= 0) {
                    return sw(0x6700);
                }
                byte[] challenge = new byte[le];
                random.nextBytes(challenge);
                return answer(challenge, 0x9000);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04 && Arrays.equals(data, AID)) {
            fileSelected = false;
            return sw(0x9000);
        }
        if (p1 == 0x00 && data.length == 2 && ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) == FILE_ID) {
            fileSelected = true;
            return sw(0x9000);
        }
        return sw(0x6A82);
    }

    private static byte[] sw(int sw) {
        return answer(new byte[0], sw);
    }

    private static byte[] answer(byte[] data, int sw) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }
}
