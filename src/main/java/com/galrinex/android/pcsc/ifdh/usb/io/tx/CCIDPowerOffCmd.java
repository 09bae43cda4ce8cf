/*
 * Builds a header-only CCID message of type 0x63, with no payload, numbered by the shared counter.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDPowerOffCmd extends CCIDCmd {
	public CCIDPowerOffCmd() {
		super(new byte[] {0x63, 0, 0, 0, 0, 0, 0, 0, 0, 0});
	}

	@Override
	public String name() {
		return "PC_to_RDR_IccPowerOff";
	}
}
