package com.galrinex.android.pcsc.type;

/**
 * A byte buffer that a PC/SC call fills.
 */
public class BYTE_ARRAY {
	public byte[] bytes;
}
