package com.galrinex.android.pcsc.type;

/**
 * A 32-bit value that a PC/SC call fills.
 */
public class LPDWORD {
	public int dwValue;
}
