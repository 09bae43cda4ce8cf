/*
 * Builds a CCID escape message of type 0x6B carrying a fixed 4-byte payload, whose length 4 is set
 * in byte 1.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDGetSerialNumberCmd extends CCIDCmd {
	public CCIDGetSerialNumberCmd() {
		super(new byte[] {0x6B, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0x5A, (byte)0xA5, 0x31, 0x31});
	}

	@Override
	public String name() {
		return "PC_to_RDR_Escape (Get Serial Number)";
	}
}
