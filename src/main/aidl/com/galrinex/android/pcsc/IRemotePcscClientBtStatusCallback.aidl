package com.galrinex.android.pcsc;

/** A client's Bluetooth status callback; 6.x clients get the reader's address with each event. */
interface IRemotePcscClientBtStatusCallback {
	int clientVersion();
	void bluetoothReaderConnected(String btAddr);
	void bluetoothReaderDisconnected(String btAddr);
	void bluetoothReaderFailedToConnect(int code);
	void bluetoothReaderFailedToConnectTo(String btAddr, int code);
	void bluetoothReaderConnectionProgress(int state);
	void bluetoothReaderConnectionProgressTo(String btAddr, int state);
}
