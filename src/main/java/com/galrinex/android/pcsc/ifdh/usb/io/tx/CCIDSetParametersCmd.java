/*
 * Builds a CCID parameter-setting message from a parsed ATR. The current protocol number goes in
 * byte 7. The payload is 5 bytes for protocol 0 and 7 bytes for any other protocol, filled from
 * the AtrParse getters.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.tx;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;

import java.util.Arrays;

public class CCIDSetParametersCmd extends CCIDCmd {

	public CCIDSetParametersCmd(AtrParse atrParse) {
		super(new byte[] {0x61, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		
		int protocol = atrParse.currentProtocol();

		// Any protocol other than 0 takes the 7-byte layout, so protocol 1 gives a 17-byte
		// message.
		int len = ((protocol == 0x0) ? 5 : 7);

		data[1] = (byte)(len >> 0);
		data[2] = (byte)(len >> 8);
		data[3] = (byte)(len >> 16);
		data[4] = (byte)(len >> 24);

		data[7] = (byte)protocol;		// [7] bProtocolNum

		// copyOf keeps the header, including the sequence byte, and zero-fills the payload slots
		// before they are set below.
		byte[] tmp = Arrays.copyOf(data, data.length + len);
		if (protocol == 0x0) {		// T=0
			tmp[10] = 0x11;
			tmp[11] = (byte)atrParse.TCCKST();
			tmp[12] = (byte)atrParse.guardTime();
			tmp[13] = (byte)atrParse.waitTimeInteger();
			tmp[14] = (byte)atrParse.clockStop();
		} else {			// T=1
			tmp[10] = 0x11;
			tmp[11] = (byte)atrParse.TCCKST();
			tmp[12] = (byte)atrParse.guardTime();

			tmp[13] = (byte)atrParse.waitTimeInteger();
			tmp[14] = (byte)atrParse.clockStop();

			tmp[15] = (byte)atrParse.IFSC();
			tmp[16] = (byte)atrParse.NAD();
		}

		data = tmp;
	}

	@Override
	public String name() {
		return "PC_to_RDR_SetParameters";
	}
}
