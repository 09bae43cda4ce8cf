/*
 * T=1 protocol parameters, a seven-byte block whose bytes 5 and 6 add the negotiated IFSC and NAD
 * values.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

public class CCIDProtocolInfoT1 extends CCIDProtocolInfo {
	
	public CCIDProtocolInfoT1(byte[] response) throws IOException {
		super(response);
	}
	
	@Override
	public int protocol() {
		return 1;
	}
	
	@Override
	public int structureLength() {
		return 7;
	}
	
	public int negotiatedIFSC() {
		return (data[5] & 0xff);
	}
	
	public int NAD() {
		return (data[6] & 0xff);
	}
}
