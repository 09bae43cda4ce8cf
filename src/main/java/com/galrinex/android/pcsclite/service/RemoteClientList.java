/*
 * Holds the registered client callbacks for broadcasts. When a client process dies, it removes
 * that client through the owning IPCInterfacePcsc before the base class handling runs.
 */
package com.galrinex.android.pcsclite.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;

public class RemoteClientList extends RemoteCallbackList<IRemotePcscClientCallback> {
	IPCInterfacePcsc ipc;

	RemoteClientList(IPCInterfacePcsc ipcobj) {
		ipc = ipcobj;
	}

	@Override
	public void onCallbackDied(IRemotePcscClientCallback cb, Object cookie) {
		try {
			// Any RemoteException is ignored so that super.onCallbackDied still runs.
			ipc.unregisterServiceCallback(cb);
		} catch (RemoteException e) {
		}
		super.onCallbackDied(cb, cookie);
	}
}
