package com.galrinex.android.pcsc.type;

/**
 * Bluetooth reader connection states and failure codes.
 */
public interface BtReaderConstants {
	int BT_STATE_DETACHED = 0;
	int BT_STATE_CONNECTING = 1;
	int BT_STATE_ATTACHED = 2;
	int BT_STATE_SECURED = 6;

	int BT_ERROR_OTHER_READER_ATTACHED = 66;
	int BT_ERROR_CONNECTION_FAILED = 68;
	int BT_ERROR_CANCELLED = 78;
}
