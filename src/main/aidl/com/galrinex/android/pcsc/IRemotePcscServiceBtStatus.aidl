package com.galrinex.android.pcsc;

import com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback;

/** The Bluetooth reader status service, bound with the action ...ipc.action.BIND_BTSTATUS. */
interface IRemotePcscServiceBtStatus {
	void registerBtStatusCallback(IRemotePcscClientBtStatusCallback callback);
	void unregisterBtStatusCallback(IRemotePcscClientBtStatusCallback callback);
	Map getPairedReaders();
	int connect(String btAddr);
	void cancelConnect();
	int connectionState();
	int connectionStateOf(String btAddr);
	int waitOnStatusChange(int currentState);
	int driverVersion();
	int readerVersion();
	int cryptoVersion();
	int driverVersionOf(String btAddr);
	int readerVersionOf(String btAddr);
}
