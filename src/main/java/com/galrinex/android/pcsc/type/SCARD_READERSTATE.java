package com.galrinex.android.pcsc.type;

/**
 * One reader's entry for SCardGetStatusChange.
 */
public class SCARD_READERSTATE {
	public String szReader;
	public int dwCurrentState;
	public int dwEventState;
	public byte[] rgbAtr;
}
