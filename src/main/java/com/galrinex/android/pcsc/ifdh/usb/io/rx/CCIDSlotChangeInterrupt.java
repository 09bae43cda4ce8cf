/*
 * Parses an interrupt packet of type 0x50 that announces slot changes. The constructor validates
 * it, and the two flags then read its second byte.
 */
package com.galrinex.android.pcsc.ifdh.usb.io.rx;

import java.io.IOException;

public class CCIDSlotChangeInterrupt {
	
	private static final byte SLOT_CHANGE_INTERRUPT_TYPE    = (byte)0x50; // Type code for slot change interrupt
	private static final int  SLOT_CHANGE_INTERRUPT_LENGTH	= 2;		  // Length of interrupt response
	
	protected byte[] data;
	
	public CCIDSlotChangeInterrupt(byte[] bytes) throws IOException {
		if (bytes == null)
		   throw new IOException("No slot change interrupt bytes received");
			
		if (bytes.length < SLOT_CHANGE_INTERRUPT_LENGTH )
			throw new IOException(String.format("Invalid reader slot change interrupt size (%d bytes)", bytes.length));
		
		if (bytes[0] != SLOT_CHANGE_INTERRUPT_TYPE)
			throw new IOException(String.format("Unexpected packet type.  Expected [%02x] found [%02x]", 
					                                  SLOT_CHANGE_INTERRUPT_TYPE, (bytes[0] & 0xff)));
		this.data = bytes;
	}

	public String name() {
		return "RDR_to_PC_NotifySlotChange"; 
	}

	public boolean cardPresent() {
		// Mask 0x55 tests bits 0, 2, 4 and 6, and any set bit counts, so 0x04 is true although bit
		// 0 is clear.
		return ((this.data[1] & 0x55) != 0);
	}

	public boolean stateChanged() {
		// Mask 0xAA tests the odd bits 1, 3, 5 and 7; for 0x03 both this and cardPresent() are
		// true.
		return ((this.data[1] & 0xAA) != 0);
	}

	@Override
	public String toString() {

		String change = (this.stateChanged() ? " [State Changed]" : " [No Change]");
		String present = (this.cardPresent() ? " [Card Present]" : " [Card Absent]");

		return this.name() + change + present;
	}

}
