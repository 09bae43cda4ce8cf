/*
 * Pairs a failure message with a numeric code. The constants give codes 1 and 2; code 0 is what
 * PcscServiceLicenseState reads as valid.
 */
package com.galrinex.android.pcsc.type;

public class PcscServiceLicenseFailure {
	public PcscServiceLicenseFailure(String message, int code) {
		this.message = message;
		this.failureCode = code;
	}

	public String description() {
		return message;
	}
	
	public int code() {
		return failureCode;
	}

	protected String message;
	protected int failureCode;

	public static final int CODE_NO_VALID_LICENSE_KEY_ENTERED = 1;
	public static final int CODE_LICENSE_KEY_BECAME_INVALID = 2;
}
