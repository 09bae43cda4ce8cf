/*
 * Builds a header-only CCID message of type 0x6C, with no payload, numbered by the shared counter.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDGetParametersCmd extends CCIDCmd {
	public CCIDGetParametersCmd() {
		super(new byte[] {0x6C, 0, 0, 0, 0, 0, 0, 0, 0, 0});
	}

	@Override
	public String name() {
		return "PC_to_RDR_GetParameters";
	}
}
