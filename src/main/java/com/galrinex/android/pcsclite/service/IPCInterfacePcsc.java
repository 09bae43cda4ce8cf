/*
 * Implements the remote PC/SC service binder. It records the app's version code, keeps a list of
 * client callbacks, and pushes reader attach and detach events to those clients. Handlers call the
 * notify methods through IFDHandlerStateNotification. Each notify method picks the older
 * name-based callbacks or the V2 callbacks, which carry InterfaceDescription and
 * VendorDescription, from the client's version. requestStateOfReaders gives one client the current
 * state of every supported handler, and interfaces lists those handlers. The notify, register and
 * unregister methods synchronize on this object, so a broadcast never overlaps a change to the
 * registrations.
 */
package com.galrinex.android.pcsclite.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;
import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.ReaderID;
import com.galrinex.android.pcsc.type.VendorDescription;

import java.util.ArrayList;
import java.util.List;

public class IPCInterfacePcsc extends IRemotePcscService.Stub implements IFDHandlerStateNotification {
	private static final String ObjName = "IPCInterfacePcsc::";
	private static final String TAG = "galriNex";

	/**
	 * Client versions are compared against values shifted left 24 bits. For example, 0x05010000
	 * lies between CLIENT_VERSION_5 and CLIENT_VERSION_6, so that client gets the older callbacks.
	 */
	private static final int CLIENT_VERSION_3 = 3 << 24;
	private static final int CLIENT_VERSION_4 = 4 << 24;
	private static final int CLIENT_VERSION_5 = 5 << 24;
	private static final int CLIENT_VERSION_6 = 6 << 24;
	
	/**
	 * Stays -1 if the package lookup in the constructor fails.
	 */
	private int serviceVersion = -1;
	RemoteClientList clients = null;
	private Context context;

	/**
	 * Holds the handlers that initialized; the constructor stores the caller's list reference
	 * rather than a copy.
	 */
	private ArrayList<IFDHandlerInitialization> supportedIFDHandlers;

	public IPCInterfacePcsc(Context ctx, ArrayList<IFDHandlerInitialization> list) {
		context = ctx;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			serviceVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		supportedIFDHandlers = list;
		// RemoteClientList keeps this object, so a client whose process dies is removed through
		// unregisterServiceCallback.
		clients = new RemoteClientList(this);
	}

	@Override
	public synchronized void notifyClientsOfAttachment(InterfaceDescription iface, VendorDescription vendor) {
		// beginBroadcast must be paired with finishBroadcast. A RemoteException skips only that
		// client; the others still hear of this event.
		int nclients = clients.beginBroadcast();
		// Walks the indexes from nclients-1 down to 0. With no clients the loop is skipped and
		// finishBroadcast still runs.
		while (nclients > 0) {
			nclients--;
			try {
				int version = clients.getBroadcastItem(nclients).clientVersion();
				if (version >= CLIENT_VERSION_3 && version < CLIENT_VERSION_6) {
					clients.getBroadcastItem(nclients).readerAttached(iface.friendlyName, iface.interfaceName);
				} else if (version >= CLIENT_VERSION_6) {
					clients.getBroadcastItem(nclients).readerAttachedV2(iface, vendor);
				} else {
					Log.w(TAG, ObjName + "notifyClientsOfAttachment Client library is older and does not support reader attachment notification");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				continue;
			}
		}
		clients.finishBroadcast();
	}

	@Override
	public synchronized void notifyClientsOfDetachment(InterfaceDescription iface) {
		// Uses the same version split as notifyClientsOfAttachment; the V2 detach call carries no
		// VendorDescription.
		int nclients = clients.beginBroadcast();
		while (nclients > 0) {
			nclients--;
			try {
				int version = clients.getBroadcastItem(nclients).clientVersion();
				if (version >= CLIENT_VERSION_3 && version < CLIENT_VERSION_6) {
					clients.getBroadcastItem(nclients).readerDetached(iface.friendlyName, iface.interfaceName);
				} else if (version >= CLIENT_VERSION_6) {
					clients.getBroadcastItem(nclients).readerDetachedV2(iface);
				} else {
					Log.w(TAG, ObjName + "notifyClientsOfDetachment Client library is old and does not support reader detachment notification");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				continue;
			}
		}
		clients.finishBroadcast();
	}

	@Override
	public synchronized void registerServiceCallback(IRemotePcscClientCallback callback) throws RemoteException {
		int version = callback.clientVersion();
		// A client below CLIENT_VERSION_4 is refused with a RemoteException before it is
		// registered.
		if (version < CLIENT_VERSION_4) {
			Log.e(TAG, "An app is using an version of androidpcscliteclient.jar older that 4.0 which is not supported by this version of Android PC/SC-Lite Service");
			throw new RemoteException();
		}
		clients.register(callback);
	}

	@Override
	public synchronized void unregisterServiceCallback(IRemotePcscClientCallback callback) throws RemoteException {
		clients.unregister(callback);
	}

	@Override
	public int serviceVersion() throws RemoteException {
		return serviceVersion;
	}

	@Override
	public void requestStateOfReaders(IRemotePcscClientCallback callback) throws RemoteException {
		// This method is not synchronized and calls the callback directly. A RemoteException from
		// one call propagates and skips the remaining handlers.
		int version = callback.clientVersion();
		for (IFDHandlerInitialization handler : supportedIFDHandlers) {
			if (handler.isAttached()) {
				if (version >= CLIENT_VERSION_3 && version < CLIENT_VERSION_6) {
					callback.readerAttached(handler.name(), handler.type());
				} else if (version >= CLIENT_VERSION_6) {
					// Only the attached branch builds a VendorDescription, using the reader's ID.
					ReaderID ID = handler.ID();
					InterfaceDescription iface = new InterfaceDescription(handler.name(), handler.type(), handler.isWireless(), handler.isEmbedded());
					VendorDescription vendor = new VendorDescription(ID.product(), ID.manufacturer(), ID.serialNumber());
					callback.readerAttachedV2(iface, vendor);
				} else {
					Log.w(TAG, ObjName + "requestStateOfReaders Client library is older and does not support reader attachment notification");
				}
			} else {
				if (version >= CLIENT_VERSION_3 && version < CLIENT_VERSION_6) {
					callback.readerDetached(handler.name(), handler.type());
				} else if (version >= CLIENT_VERSION_6) {
					InterfaceDescription iface = new InterfaceDescription(handler.name(), handler.type(), handler.isWireless(), handler.isEmbedded());
					callback.readerDetachedV2(iface);
				} else {
					Log.w(TAG, ObjName + "requestStateOfReaders Client library is older and does not support reader detachment notification");
				}
			}
		}
	}

	@Override
	public List<InterfaceDescription> interfaces() throws RemoteException {
		// Includes every supported handler, attached or not; an empty handler list gives an empty
		// result.
		List<InterfaceDescription> ifaces = new ArrayList<InterfaceDescription>();
		for (IFDHandlerInitialization handler : supportedIFDHandlers) {
			InterfaceDescription iface = new InterfaceDescription(handler.name(), handler.type(), handler.isWireless(), handler.isEmbedded());
			ifaces.add(iface);
		}
		return ifaces;
	}
}
