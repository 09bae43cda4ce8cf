/*
 * Base for CCID bulk-out messages: holds the raw bytes and numbers each new command from a counter
 * shared by all instances. The counter advances only after receivedResponseToLastCommand, so a
 * command built without an intervening response reuses the last number.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

import java.util.Arrays;

public class CCIDCmd {
	protected byte[] data;
	protected static boolean receivedOK;
	protected static int seq = 0;

	public CCIDCmd(byte[] pData) {
		if (pData.length < 10) {
			throw new RuntimeException("Command length is too short");
		}

		if (receivedOK) {
			seq++;
		}

		receivedOK = false;
		data = pData;
		// Only the low 8 bits are stored, so sequence 256 is sent as 0.
		data[6] = (byte) seq;
	}

	public static void receivedResponseToLastCommand() {
		receivedOK = true;
	}

	public byte[] bytes() {
		return Arrays.copyOf(data, data.length);
	}

	public String name() {
		return "Bulk-OUT Endpoint";
	}

	public int sequence() {
		return data[6] & 0xFF;
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(name())).append(String.format(" seq[%d]", sequence())).toString();
	}
}
