/*
 * Classifies a command APDU into short or extended cases 1 to 4 from its length and length bytes,
 * recording Lc, Le and the index where command data starts. Arrays under 4 bytes stay INVALID, and
 * a 4-byte APDU is S1.
 */
package com.galrinex.android.pcsc.type;

public class ApduCase {

	protected CASE apduCase = CASE.INVALID;
	protected int m_Lc;
	protected int dataIndex;
	protected int m_Le;

	public ApduCase(byte[] apdu) {
		final int maxLe;

		maxLe = 256;

		int apduLen = apdu.length;
		if (apduLen>=4) {
			apduLen -= 4;

			if (apduLen == 0) {
				apduCase = CASE.S1;
			} else if (apduLen == 1) {
				apduCase = CASE.S2;
				// A single byte after the header is Le alone: 0x20 gives 32, and 0x00 gives 256.
				m_Le = (apdu[4] != 0) ? (apdu[4] & 0xFF) : maxLe;		// Value of 0x00 encodes 256
			} else if (apdu[4] != 0x00) {
				dataIndex = 5;
				m_Lc = (apdu[4] & 0xFF);

				// Case 3 needs exactly the Lc byte plus Lc data bytes. Le is read only when
				// exactly one more byte follows. For example, Lc 2 with 4 bytes after the header
				// is S4 with Le 0x00, which becomes 256. Any other length is still S4, with Le
				// left at 0.
				if (m_Lc+1 != apduLen) {
					apduCase = CASE.S4;
					if (m_Lc+1+1 == apduLen) {
						m_Le = (apdu[m_Lc+5] & 0xFF);
						if (m_Le == 0) {
							m_Le = 256;
						}
					}
				} else {
					apduCase = CASE.S3;
				}
			} else {
				// A zero fifth byte marks extended length. Exactly three bytes after the header
				// are the marker plus a 2-byte Le, where 0x0000 means 65536.
				if (apduLen == 3) {
					apduCase = CASE.E2;
					m_Le = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
					if (m_Le == 0)
						m_Le = 65536;
				} else {
					dataIndex = 7;
					m_Lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);

					// E3 needs the marker, two Lc bytes and exactly Lc data bytes. Two more bytes
					// give E4 with Le; any other length is E4 with Le left at 0.
					if (m_Lc+3 != apduLen) {
						apduCase = CASE.E4;
						if (m_Lc+3+2 == apduLen) {
							m_Le = ((apdu[m_Lc+7] & 0xFF) << 8) | (apdu[m_Lc+8] & 0xFF);
							if (m_Le == 0)
								m_Le = 65536;
						}
					} else {
						apduCase = CASE.E3;
					}
				}
			}
		}
	}

	public boolean isInvalid() {
		return isCase(CASE.INVALID);
	}

	public boolean isCase(CASE testCase) {
		return (testCase == apduCase);
	}
	
	/**
	 * Accepts either the short or extended form of the numbered case; a number outside 1 to 4
	 * gives false.
	 */
	public boolean isCase(int settingCase) {
		boolean result = false;
		switch(settingCase) {
			case 1:
				if (isCase(CASE.S1) || isCase(CASE.E1)) {
					result = true;
				}
				break;
			case 2:
				if (isCase(CASE.S2) || isCase(CASE.E2)) {
					result = true;
				}
				break;
			case 3:
				if (isCase(CASE.S3) || isCase(CASE.E3)) {
					result = true;
				}
				break;
			case 4:
				if (isCase(CASE.S4) || isCase(CASE.E4)) {
					result = true;
				}
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	
	public boolean isExtendedCase() {
		switch(apduCase) {
			case E1:
			case E2:
			case E3:
			case E4:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Lc and Le stay 0 when absent, so presence is judged from the parsed values.
	 */
	public boolean hasData() {
		return m_Lc !=0 ? true : false;
	}

	public boolean hasLe() {
		return m_Le !=0 ? true : false;
	}

	public int indexOfData() {
		return dataIndex;
	}

	public enum CASE {
		INVALID,
		S1, S2, S3, S4,
		E1, E2, E3, E4;
	}
}
