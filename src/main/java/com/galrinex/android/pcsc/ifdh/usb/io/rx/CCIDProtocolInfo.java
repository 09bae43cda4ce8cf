/*
 * Holds the protocol-parameter block of a parameters reply, read as unsigned bytes by the getters.
 * Each subclass supplies the protocol number and the exact block length, and the constructor
 * rejects a block of any other length. Only the first five bytes are read here.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import android.util.Log;

import java.io.IOException;

public class CCIDProtocolInfo { 
	protected byte[] data;
    private static final String TAG = "galriNex";
	
	public CCIDProtocolInfo(byte[] response) throws IOException {
		// structureLength() is the subclass's override, called during construction, so it must
		// return a constant; a null block, such as payload() of an empty reply, is rejected too.
		if (response == null || response.length != this.structureLength())
			throw new IOException("Wrong payload size received");
		this.data = response;
	}
	
	public int FiDi() {
		return (data[0] & 0xff);
	}
	
	public int TCCKST() {
		return (data[1] & 0xff);
	}
	
	public int guardTime() {
		return (data[2] & 0xff);
	}
	
	public int waitingInteger() {
		return (data[3] & 0xff);
	}	
	
	public int clockStop() {
		return (data[4] & 0xff);
	}

	public int protocol() {
		Log.e(TAG, "Subclass must override the CCIDProtocolInfo::protocol method");
		return -1;
	}
	
	public int structureLength() {
		Log.e(TAG, "Subclass must override the CCIDProtocolInfo::structureLength method");
		return 0;
	}
	
	
	@Override
	public String toString() {
		String log = String.format("Protocol T=%d FiDi=0x%02x TCKST=0x%02x GuardTime=%d WI=%d ClockStop=0x%02x", 
									protocol(),
									FiDi(),
									TCCKST(),
									guardTime(),
									waitingInteger(),
									clockStop());
		return log;
	}
}
