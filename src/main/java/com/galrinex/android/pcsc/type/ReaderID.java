package com.galrinex.android.pcsc.type;

/**
 * Identity of an attached reader.
 */
public interface ReaderID {
	String product();
	String manufacturer();
	String serialNumber();
}
