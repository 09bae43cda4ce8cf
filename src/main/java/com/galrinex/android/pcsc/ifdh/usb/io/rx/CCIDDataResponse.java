package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

/**
 * Bulk-IN data block. Its payload is everything after the 10-byte header.
 */
public class CCIDDataResponse extends CCIDResponse {
	
    public static final int CCID_CHAIN_MORE_RESPONSE = 0x01; // If clear, response is complete
    public static final int CCID_CHAIN_CONTINUE_APDU = 0x10; // If set, the reader asks for the next APDU part
	
    public static final int INDEX_CHAIN_PARAM = 9;  // [1 byte] Chaining indicator bit-flags.
	
	public CCIDDataResponse(byte[] bytes) throws IOException {
		super(bytes);
	}
	
	@Override
	public String name() {
		return "RDR_to_PC_DataBlock";
	}
	
	@Override
	public int messageType() {
		return 0x80;
	}
	
	/**
	 * True for the first and each middle block of a chained response (chaining byte 0x01 or 0x03).
	 */
	public boolean moreResponseDataExpected() {
		return ((data[INDEX_CHAIN_PARAM] & CCID_CHAIN_MORE_RESPONSE) != 0);
	}
	
	public boolean isRequestToContinueAPDU() {
		return (data[INDEX_CHAIN_PARAM] == CCID_CHAIN_CONTINUE_APDU);
	}

	/**
	 * Returns the number of bytes copied. It returns 0 when there is no payload, and -1 when
	 * outputBuffer is too small, in which case nothing is copied. For example, a 14-byte response
	 * copies 4 bytes.
	 */
	public int copyPayloadTo(byte[] outputBuffer) {
		int payloadLength = data.length - CCID_HEADER_LENGTH;
		
		if (data.length <= CCID_HEADER_LENGTH) {
		    payloadLength = 0;
        } else if (payloadLength > outputBuffer.length) {
			payloadLength = -1;
		} else {
			byte[] b = this.payload();
			System.arraycopy(b, 0, outputBuffer, 0, payloadLength);
		}
		
		return payloadLength;		
	}
	
	/**
	 * Returns a new array, or null rather than an empty array when the response is only a header.
	 */
	public byte[] payload() {
		byte[] bs = null;
		int payloadLength = data.length - CCID_HEADER_LENGTH;
		
		if (payloadLength > 0) {
			bs = new byte[payloadLength];
			System.arraycopy(this.data, CCID_HEADER_LENGTH, bs, 0, payloadLength);
		}
		
		return bs;
	}	
}
