package com.galrinex.android.pcsc.ifdh.usb.io.tx;

public class CCIDStatusCmd extends CCIDCmd {
	public CCIDStatusCmd() {
		// Message type 0x65 with no payload. Only the sequence byte is filled in.
		super(new byte[] {0x65, 0, 0, 0, 0, 0, 0, 0, 0, 0});
	}

	@Override
	public String name() {
		return "PC_to_RDR_GetSlotStatus";
	}
}
