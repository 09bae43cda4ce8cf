/*
 * Builds a header-only CCID message of type 0x62 with a fixed power selection and no payload.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDPowerOnCmd extends CCIDCmd {
	
	public CCIDPowerOnCmd() {
		super(new byte[] {0x62, 0, 0, 0, 0, 0, 0, 1, 0, 0});		// [7] power select
	}

	@Override
	public String name() {
		return "PC_to_RDR_IccPowerOn";
	}
}
