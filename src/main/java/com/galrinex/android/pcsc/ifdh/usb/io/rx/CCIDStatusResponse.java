/*
 * Wraps an RDR_to_PC_SlotStatus reply (type 0x81), adding only its name and type to the shared
 * header decoding.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

public class CCIDStatusResponse extends CCIDResponse {
	
	public CCIDStatusResponse(byte[] bytes) throws IOException {
		super(bytes);
	}
	
	@Override
	public String name() {
		return "RDR_to_PC_SlotStatus";
	}
	
	@Override
	public int messageType() {
		return 0x81;
	}
}
