/*
 * Parses an answer-to-reset byte string into an atr record and serves its fields. analysis_atr
 * walks the interface-byte groups announced by T0 and each TD, then derives the protocol from TD1,
 * the IFSC, the historical bytes and any trailing bytes. getPpsParam builds a parameter block for
 * protocol 0 or 1 from those groups, using decide_baud_rate with the Fi and Di tables to choose
 * between a default and the card's TA1. The getters read the record as analysis_atr left it, so it
 * must run first.
 */
package cyraren;

class Catr {
	/**
	 * Counts the set bits of a 4-bit presence mask, which is how many interface bytes follow; 0xB
	 * (1011) gives 3.
	 */
	static byte atr_num_ib_table[] = { 
		   0, 1, 1, 2, 1, 2, 2, 3, 
		   1, 2, 2, 3, 2, 3, 3, 4 
		};
    
	static int Fi[] =
	    {372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048,
		(-1), (-1)
	};

    /**
     * Both tables are indexed by a 4-bit nibble, and -1 marks unusable entries.
     */
    static int Di[] =
	       {(-1), 1, 2, 4, 8, 16, 32, 64, 12, 20, (-1), (-1), (-1),
		(-1), (-1), (-1)
	};
	/**
	 * pointer starts at T0 and each pass reads group pn's TA, TB, TC and TD into slots 0 to 3 as
	 * the presence bits in xi allow. The loop stops at a group without TD. It returns -1 when the
	 * announced bytes would run past the end.
	 */
	public static int analysis_atr(byte[] atrBytes, int atrLen,
			atr atrInfo) {
		int pn = 0; 
		int i; 
		int pointer;
		byte xi = 0x0;
		byte[] array_atr = new byte[atrLen];
		System.arraycopy(atrBytes, 0, array_atr, 0, atrLen);
		atrInfo.atr = new byte[atrLen];
		System.arraycopy(atrBytes, 0, atrInfo.atr, 0, atrLen);
		atrInfo.length = array_atr.length;
		atrInfo.TS = array_atr[0];
		atrInfo.T0 = array_atr[1];
		atrInfo.hbn = atrInfo.T0 & 0x0f;
		xi = (byte) (atrInfo.T0 >> 4);
		// pointer always indexes the last byte consumed
		pointer = 1;
		while (pointer < array_atr.length) {
			// Example: with pointer 1 and xi 0x9, two bytes are announced, so the ATR must be
			// longer than 3 bytes.
			if ((pointer + atr_num_ib_table[xi & 0x0f]) >= array_atr.length) {
				return -1;
			}
			if ((xi & 0x01) != 0) {
				atrInfo.ib[pn][0].value = array_atr[++pointer];
				atrInfo.ib[pn][0].present = true;
			} else {
				atrInfo.ib[pn][0].present = false;
			}
			if ((xi & 0x02) != 0) {
				atrInfo.ib[pn][1].value = array_atr[++pointer];
				atrInfo.ib[pn][1].present = true;
			} else {
				atrInfo.ib[pn][1].present = false;
			}
			if ((xi & 0x4) != 0) {
				atrInfo.ib[pn][2].value = array_atr[++pointer];
				atrInfo.ib[pn][2].present = true;
			} else {
				atrInfo.ib[pn][2].present = false;
			}

			if ((xi & 0x08) != 0) {
				atrInfo.ib[pn][3].value = array_atr[++pointer];
				// The high nibble of this TD announces the next group's bytes.
				xi = (byte) (atrInfo.ib[pn][3].value >> 4);
				atrInfo.ib[pn][3].present = true;
			} else {
				atrInfo.ib[pn][3].present = false;
				break;
			}
			++pn;
		}

		if (atrInfo.ib[0][3].present) {
			// The protocol is the low nibble of TD1, or 0 when TD1 is absent.
			atrInfo.proto = atrInfo.ib[0][3].value & 0x000F;
		} else {
			atrInfo.proto = 0;
		}
		// The IFSC is the first TA(i) from i = 3 on that follows a TD(i-1) naming T=1.
		for (i = 2; i <= pn; ++i) {
			// With i = 2, TA3 becomes the IFSC when TD2's low nibble is 1. If no group matches, i
			// ends above pn and the IFSC defaults to 32.
			if (atrInfo.ib[i][0].present && (atrInfo.ib[i - 1][3].value & 0x0F) == 1) {
				atrInfo.ifsc = (atrInfo.ib[i][0].value) & 0xff;
				break;
			}
		}
		if (i > pn) {
			atrInfo.ifsc = 32;
		}
		// pointer moves past the last interface byte to the first of hbn historical bytes. Any
		// bytes after those become TCK, which is null when there are none.
		pointer++;
		System.arraycopy(array_atr, pointer, atrInfo.hb, 0, atrInfo.hbn);
		pointer += atrInfo.hbn;
		if (pointer < array_atr.length) {
			atrInfo.TCK = new byte[array_atr.length - pointer];
			System.arraycopy(array_atr, pointer, atrInfo.TCK, 0, atrInfo.TCK.length);
		} else {
			atrInfo.TCK = null;
		}
		return 0;

	}

	public static int getProtocol(atr atrInfo) {
		return atrInfo.proto;
	}

	/**
	 * Returns 7 bytes for protocol 1, 5 for protocol 0, and null otherwise. For protocol 1, TB3
	 * overrides byte 3 and TA3 overrides byte 5.
	 */
	public static byte[] getPpsParam(atr atrInfo) {
		byte[] result;
		if (1 == getProtocol(atrInfo)) {
			
			result = new byte[7];
			result[0] = (byte) 0x11;
			result[1] = (byte) 0x10;
			result[3] = (byte) 0x4D;
			result[5] = (byte) 0x20;
			
			if (atrInfo.ib[0][0].present) {
				result[0] = decide_baud_rate(result[0], atrInfo.ib[0][0].value);
			}
			if (atrInfo.ib[2][0].present) {
				result[5] = atrInfo.ib[2][0].value;
			}
			if (atrInfo.ib[2][1].present) {
				result[3] = atrInfo.ib[2][1].value;
			}
            
		} else if (getProtocol(atrInfo) == 0) {
			result = new byte[5];
			result[0] = (byte) 0x11;
			result[3] = (byte) 0x0A;
			if (atrInfo.ib[0][0].present) {
				result[0] = decide_baud_rate(result[0], atrInfo.ib[0][0].value);
			}
		} else {
			result = null;
		}
		return result;

	}

	/**
	 * Compares the Di/Fi ratios named by each byte's nibbles and returns the byte with the smaller
	 * or equal ratio. 0x11 gives 1/372 and 0x13 gives 4/372, so 0x11 is chosen.
	 */
	private static byte decide_baud_rate(byte one,byte two) {
		int Fi_1 = (one >> 4) & 0xf;
		int Di_1 = one & 0xf;
		int Fi_2 = (two >> 4) & 0xf;
		int Di_2 = two & 0xf;
		if (((float) Di[Di_1] / Fi[Fi_1]) <= ((float) Di[Di_2] / Fi[Fi_2])) {
			return one;
		} else {
			return two;
		}
	}

	public static byte[] getAtr(atr atrInfo) {
		return atrInfo.atr;
	}

	public static byte[] getXrc(atr atrInfo) {
		return atrInfo.TCK;
	}

	public static byte[] getHistory(atr atrInfo) {
		// Returns a fresh copy of the first hbn historical bytes.
		byte[] his = new byte[atrInfo.hbn];
		System.arraycopy(atrInfo.hb, 0, his, 0, atrInfo.hbn);
		return his;
	}

	public static int getIfsc(atr atrInfo) {
		return atrInfo.ifsc;
	}
}
