/*
 * Builds a CCID transfer message: a 10-byte header starting with 0x6F, followed by an optional
 * payload. The base constructor stamps the shared sequence number into byte 6. These constructors
 * then write the payload length little-endian into bytes 1 to 4 and append the payload.
 * setExtendedCaseStep writes a chaining code into byte 8 and keeps its name for toString.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDCardCmd extends CCIDCmd {
	public enum STEP {
		ONLY, BEGINS, CONTINUES, ENDS, RX_MORE
	};
	
	private String extendedCaseStep;
	
	public CCIDCardCmd(byte[] pData) {
		super(new byte[] {0x6F, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		
		// A null or empty payload leaves a bare 10-byte header with length 0, so hasPayload
		// returns false.
		if ((pData != null) && (pData.length > 0)) {
			data[1] = (byte)(pData.length >> 0);
			data[2] = (byte)(pData.length >> 8);
			data[3] = (byte)(pData.length >> 16);
			data[4] = (byte)(pData.length >> 24);
			
			// Header and payload are copied into a new array, so later changes to pData don't
			// reach this command.
			byte[] tmp = new byte[data.length + pData.length];
			System.arraycopy(data, 0, tmp, 0, data.length);
			System.arraycopy(pData, 0, tmp, data.length, pData.length);
			data = tmp;
		}
	}
	
	public CCIDCardCmd(byte[] pData, int len) {
		super(new byte[] {0x6F, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		
		// Any len outside 1..pData.length leaves a bare header; for example, len 300 with a
		// 260-byte array sends nothing.
		if ((pData != null) && (pData.length > 0) && (len > 0) && (len <= pData.length)) {
			data[1] = (byte)(len >> 0);
			data[2] = (byte)(len >> 8);
			data[3] = (byte)(len >> 16);
			data[4] = (byte)(len >> 24);
			
			byte[] tmp = new byte[data.length + len];
			System.arraycopy(data, 0, tmp, 0, data.length);
			System.arraycopy(pData, 0, tmp, data.length, len);
			data = tmp;
		}
	}
	
	// Sets the extended APDU chaining parameter in data[8]
	public void setExtendedCaseStep(STEP step) {
		// A null step throws NullPointerException here. The byte codes don't follow declaration
		// order: CONTINUES is 0x03 and ENDS is 0x02.
		switch (step) {
			case ONLY:
				data[8] = (byte) 0x0;
				extendedCaseStep = "ONLY";
				break;
			case BEGINS:
				data[8] = (byte) 0x01;
				extendedCaseStep = "BEGINS";
				break;
			case CONTINUES:
				data[8] = (byte) 0x03;
				extendedCaseStep = "CONTINUES";
				break;
			case ENDS:
				data[8] = (byte) 0x02;
				extendedCaseStep = "ENDS";
				break;
			case RX_MORE:
				data[8] = (byte) 0x10;
				extendedCaseStep = "RX_MORE";
				break;
		}
	}
	
	public boolean hasPayload() {
		return data.length > 10;
	}
	
	/**
	 * Counts bytes beyond the header; for example, a 4-byte APDU gives a 14-byte array, so this
	 * returns 4.
	 */
	public int payloadLength() {
		return data.length - 10;
	}

	@Override
	public String name() {
		return "PC_to_RDR_XfrBlock";
	}

	@Override
	public String toString() {
		StringBuilder description = new StringBuilder(name());
		description.append(String.format(" seq[%d] payloadLen[%d]", sequence(), payloadLength()));
		if (extendedCaseStep != null) {
			description.append(String.format(" ExtCaseStep[%s]", extendedCaseStep));
		}

		return description.toString();
	}
}
