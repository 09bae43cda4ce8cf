/*
 * T=0 protocol parameters, a five-byte block with no fields beyond its parent's.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

public class CCIDProtocolInfoT0 extends CCIDProtocolInfo {
	
	public CCIDProtocolInfoT0(byte[] response) throws IOException {
		super(response);
	}
	
	@Override
	public int protocol() {
		return 0;
	}
	
	@Override
	public int structureLength() {
		return 5;
	}
}
