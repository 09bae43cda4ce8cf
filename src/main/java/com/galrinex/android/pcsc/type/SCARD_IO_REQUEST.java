package com.galrinex.android.pcsc.type;

/**
 * The protocol control information of SCardTransmit.
 */
public class SCARD_IO_REQUEST {
	public int dwProtocol;
}
