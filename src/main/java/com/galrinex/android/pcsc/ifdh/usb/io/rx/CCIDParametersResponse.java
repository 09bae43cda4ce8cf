/*
 * Wraps an RDR_to_PC_Parameters reply (type 0x82), reading the protocol byte and building T=0 or
 * T=1 protocol info from the payload.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

public class CCIDParametersResponse extends CCIDDataResponse {

	public CCIDParametersResponse(byte[] bytes) throws IOException {
		super(bytes);
	}
	
	@Override
	public String name() {
		return "RDR_to_PC_Parameters";
	}
	
	@Override
	public int messageType() {
		return 0x82;
	}
	
	public int protocol() {
		return data[9] & 0xff;
	}
	
	// Any protocol other than T=0 is treated as T=1
	public CCIDProtocolInfo info() throws IOException {
		CCIDProtocolInfo info = null;
		switch (protocol()) {
		case 0:
			// payload() gives null when nothing follows the header, and the protocol info
			// constructor then throws.
			info = new CCIDProtocolInfoT0(payload());
			break;
			
		default:
			info = new CCIDProtocolInfoT1(payload());
			break;
		}
		return info;
	}		
}
