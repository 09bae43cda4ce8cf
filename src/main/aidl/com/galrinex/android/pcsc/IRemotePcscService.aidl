package com.galrinex.android.pcsc;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;
import com.galrinex.android.pcsc.type.InterfaceDescription;

/** The PC/SC service that clients bind with the action ...ipc.action.BIND_PCSC. */
interface IRemotePcscService {
	void registerServiceCallback(IRemotePcscClientCallback callback);
	void unregisterServiceCallback(IRemotePcscClientCallback callback);
	int serviceVersion();
	void requestStateOfReaders(IRemotePcscClientCallback callback);
	List<InterfaceDescription> interfaces();
}
