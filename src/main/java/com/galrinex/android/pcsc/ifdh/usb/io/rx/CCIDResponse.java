/*
 * Base for bulk-IN reader replies. The constructor checks that at least the ten-byte header is
 * present and that byte 0 matches the subclass's messageType(), then keeps the whole array. The
 * accessors decode the header: bytes 1 to 4 are a little-endian length, byte 6 the sequence, byte
 * 7 slot and command status, and byte 8 an error code. toString() combines these into one log line
 * and decodes the error byte only on failure.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import android.util.Log;

import java.io.IOException;

public class CCIDResponse {
	
	private static final String TAG = "CCIDResponse";
	
	public static final int CCID_HEADER_LENGTH = 10;	// Length of the CCID response header
	
	/**
	 * Keeps the low two bits of the status byte: 0, 1 or 2 as defined below, while 3 shows as
	 * Unknown in toString().
	 */
	public static int CCID_STATUS_MASK(int value) {
		return (value & 0x03);
	}
	
	/**
	 * Callers pass a value already masked to 0..255, so shifting by 6 leaves the top two bits, 0
	 * to 3; for example, status 0x41 gives 1, a failure.
	 */
	public static int CCID_ERROR_MASK(int error) {
		return (error >> 6);
	}
	
	public static final int INDEX_MESSAGE_TYPE	= 0;	// [1 byte] Message Type
	
	public static final int INDEX_SEQ 		= 6;	// [1 byte] Sequence number: 
													// Must match the sequence number of the corresponding command. 

	public static final int INDEX_STATUS 	= 7;	// [1 byte] Bitfields that describe slot and command-processing status
	 
	public static final int CCID_STATUS_ICC_ACTIVE 		= 0x00;	// ICC is present and active (powered ON)
	public static final int CCID_STATUS_ICC_INACTIVE	= 0x01;	// ICC is present and inactive  (powered OFF)
	public static final int CCID_STATUS_ICC_NOT_PRESENT	= 0x02;	// ICC is not present 

	public static final int CCID_ERROR_NONE			    = 0x00;
	public static final int CCID_ERROR_FAILURE		    = 0x01;
	public static final int CCID_ERROR_TIME_EXT_REQ     = 0x02;

	public static final int INDEX_ERROR_VALUE = 8;  // [1 byte] Second byte for more error notifications 

	protected byte[] data;  // Contains the entire CCID bulk response

	public CCIDResponse(byte[] bytes) throws IOException {
		if (bytes == null)
			throw new IOException("No response bytes received");
 			
		if (bytes.length < CCID_HEADER_LENGTH)
			throw new IOException(String.format("Invalid reader response size (%d bytes)", bytes.length));
		
		int msgType = bytes[INDEX_MESSAGE_TYPE] & 0xff;
		// messageType() is a virtual call made during construction; subclasses return a constant,
		// while the base returns 0, so a plain CCIDResponse accepts only a reply whose byte 0 is
		// 0.
		if (this.messageType() != msgType)
			throw new IOException(String.format("Unexpected response type.  Expected [%02x] found [%02x]", 
														this.messageType(), 
														bytes[INDEX_MESSAGE_TYPE] & 0xff));
		// The array is kept without a copy, so later changes by the caller show through every
		// accessor and through getData().
		this.data = bytes;
	}
	
	public int messageType() {
		Log.e(TAG, "Subclass must override this method !!!");
		return 0;
	}
	
	public String name() {
		return "Bulk-IN message"; 
	}

	public boolean hasData() {
		// ORs the four raw length bytes and is true when any of them is nonzero, whatever number
		// of bytes actually follows the header.
		return ((data[1] | data[2] | data[3] | data[4]) != 0);
	}
	
	public int type() {
		return (data[INDEX_MESSAGE_TYPE] & 0xff);
	}
	
	public int dataLength() {
		// Little-endian: bytes 01 02 00 00 give 0x0201 = 513. A top byte of 0x80 or above makes
		// the result negative.
		return ((data[1] & 0xff) | (data[2] & 0xff) << 8 | 
								   (data[3] & 0xff) << 16 | 
								   (data[4] & 0xff) << 24);
	}

	public int sequence() {
		return (data[INDEX_SEQ] & 0xff);
	}
	
    public boolean cardInserted() {
    	int s = data[INDEX_STATUS] & 0xff;
    	// True for status 0 or 1, that is, a card present whether powered or not.
    	return (CCID_STATUS_MASK(s) == CCID_STATUS_ICC_ACTIVE) || (CCID_STATUS_MASK(s) == CCID_STATUS_ICC_INACTIVE);
    }
    
    public boolean cardPowered() {
    	int s = data[INDEX_STATUS] & 0xff;
    	return (CCID_STATUS_MASK(s) == CCID_STATUS_ICC_ACTIVE);
    }
    
    public boolean cardRemoved() {
    	int s = data[INDEX_STATUS] & 0xff;
    	return (CCID_STATUS_MASK(s) == CCID_STATUS_ICC_NOT_PRESENT);
    }

    public boolean noError() {
    	int s = data[INDEX_STATUS] & 0xff;
    	// Only the two top bits are checked, so status 0x01 (card inactive) still counts as no
    	// error.
    	return (CCID_ERROR_MASK(s) == CCID_ERROR_NONE);
    }
    
    public boolean timeExtensionRequest() {
    	int s = data[INDEX_STATUS] & 0xff;
    	return (CCID_ERROR_MASK(s) == CCID_ERROR_TIME_EXT_REQ);
    }

    public int errorValue() {
    	return (data[INDEX_ERROR_VALUE] & 0xff);
    }
    
	@Override
	public String toString() {

		StringBuilder log = new StringBuilder(name());
		log.append(String.format(" type[0x%02x] seq[%d] dataLen[%d]", 
								type(),
								sequence(),
								dataLength()));

		int s = data[INDEX_STATUS] & 0xff;
		
        String cardState = "Unknown";
        switch (CCID_STATUS_MASK(s)) {	
        case CCID_STATUS_ICC_ACTIVE:
        	cardState = "Card-On";
        	break;
        	
        case CCID_STATUS_ICC_INACTIVE:
        	cardState = "Card-Off";
        	break;
        	
        case CCID_STATUS_ICC_NOT_PRESENT:
        	cardState = "No-Card";
        	break;
        }
        log.append(String.format(" State[%s]", cardState));
        	

        String cmdState = "Unknown";
        switch (CCID_ERROR_MASK(s)) {
        case CCID_ERROR_NONE:
        	cmdState = "OK";
        	break;

        case CCID_ERROR_FAILURE:
        	cmdState = "Failed";
        	break;

        case CCID_ERROR_TIME_EXT_REQ:
        	cmdState = "Time Request";
        	break;
        }
        log.append(String.format(" Command[%s]", cmdState));
 			
        // Only on a failure is byte 8 decoded as an error code.
        if (CCID_ERROR_MASK(s) == CCID_ERROR_FAILURE) {
        	// s is reused for the error byte, since the status value is no longer needed below.
        	s = data[INDEX_ERROR_VALUE] & 0xff;
        	String errState;
        			
        	switch(s) {
        	case 0xe0:
        		 errState = "Busy"; 
        		 break;
        		 
        	case 0xef:
        		errState = "PIN Cancelled"; 
        		break;
        		
        	case 0xf0:
        		errState = "PIN Timeout"; 
        		break;
        		
        	case 0xf2:
        		errState = "Busy with auto sequence"; 
        		break;
        		
        	case 0xf3:
        		errState = "Deactivated Protocol"; 
        		break;
        		
        	case 0xf4:
        		errState = "Procedure Byte Conflict"; 
        		break;
        		
        	case 0xf5:
        		errState = "Class Not Supported"; 
        		break;
        		
        	case 0xf6:
        		errState = "Protocol Not Supported"; 
        		break;
        		
        	case 0xf7:
        		errState = "Bad ATR TCK"; 
        		break;
        		
        	case 0xf8:
        		errState = "Bad ATR TS"; 
        		break;
        		
        	case 0xfb:
        		errState = "Hardware Error"; 
        		break;
        		
        	case 0xfc:
        		errState = "Overrun"; 
        		break;
        		
        	case 0xfd:
        		errState = "Pairty error"; 
        		break;
        		
        	case 0xfe:
        		errState = "ICC_MUTE"; 
        		break;
        		
        	case 0xff:
        		errState = "Host Aborted"; 
        		break;
        		
        	case 0x00:
        		errState = "Command Not Supported"; 
        		break;

        	default:
        		// Unnamed values from 0x80 up are reported as unknown, while 1 to 0x7F are taken
        		// as the index of a bad parameter; for example, 5 gives "Parameter 5 was
        		// incorrect".
        		if ( s >= 0x80 )
        			errState =  String.format("The error value %d is unknown", s);
        		else
        			errState =  String.format("Parameter %d was incorrect", s);
        		break;
        	}
        	log.append(String.format(" Error[%s]", errState));
        }

        return log.toString();
	}
	
	public byte[] getData() {
		// Returns the very array the response holds, header included.
		return data;
	}

}
