package com.galrinex.android.pcsc.ifdh.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback;
import com.galrinex.android.pcsc.IRemotePcscServiceBtStatus;
import com.galrinex.android.pcsc.type.BtReaderConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This IPC interface connects to paired Bluetooth readers and reports
 * their connection status to registered clients.
 */
public class IPCInterfaceBtStatus extends IRemotePcscServiceBtStatus.Stub implements BtReaderConstants {

	private static final String ObjName = "IPCInterfaceBtStatus::";
	private static final String TAG = "galriNex";
	/**
	 * One of the BT_STATE codes.
	 */
	private int state = BT_STATE_DETACHED;
	private Context context;
	/**
	 * Guards every beginBroadcast/finishBroadcast pair, since RemoteCallbackList allows only one
	 * broadcast at a time.
	 */
	private Object broadcastMutex = new Object();
	/**
	 * One intent is reused, and broadcastState overwrites its status extra each time.
	 */
	private Intent broadcastStatusChange = new Intent(
			"com.galrinex.android.pcsc.intent.action.READER_STATUS_CHANGE");
	private String btAddressSearching;
	private NativeAccessToJavaBluetooth androidBluetooth;
	private RemoteCallbackList<IRemotePcscClientBtStatusCallback> clients = null;
	private boolean cancelled;

	/**
	 * Create an interface to the Bluetooth reader connection status.
	 * 
	 * @param context
	 *            Context used to send status broadcasts.
	 */
	public IPCInterfaceBtStatus(Context context) {
		this.context = context;
		clients = new RemoteCallbackList<IRemotePcscClientBtStatusCallback>();
		androidBluetooth = NativeAccessToJavaBluetooth.getInstance();
		// Picks up a reader that was connected before this object was created.
		if (androidBluetooth.connectedDevice() != null) {
			/*If an attached device existed before the bluetooth card reader service started up*/
			if (nativeConnectionSecured()) {
				state = BT_STATE_SECURED;
			} else {
				state = BT_STATE_ATTACHED;
			}
		}
	}

	/**
	 * Synchronized with connect, so a disconnection waits until a running connect or secure wait
	 * returns.
	 */
	synchronized public void handleDisconnection(String btAddr) {
		BluetoothDevice device = androidBluetooth.connectedDevice();
		if (device == null) {
			/*already disconnected, so just ignore this disconnection event */
		} else {
			/*a disconnection event for a different device is ignored*/
			if (btAddr == null
					|| device.getAddress().equalsIgnoreCase(btAddr)) {
				/*disconnection was declared, or was for the device we are talking to*/
				state = BT_STATE_DETACHED;
				synchronized (broadcastMutex) {
					int i = clients.beginBroadcast();
					while (i-- > 0) {
						try {
							clients.getBroadcastItem(i)
									.bluetoothReaderDisconnected(
											device.getAddress());
						} catch (RemoteException e) {
							e.printStackTrace();
							Log.e(TAG, ObjName
									+ "handleDisconnection handled the exception");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							Log.e(TAG, ObjName
									+ "handleDisconnection handled the exception");
						}
					}
					clients.finishBroadcast();
				}
				broadcastState(state);
				// Clients are told first, and then the socket is closed and the native side
				// notified.
				androidBluetooth.handleDisconnection();
			}
		}
	}

	@Override
	public void registerBtStatusCallback(
			IRemotePcscClientBtStatusCallback callback) throws RemoteException {
		clients.register(callback);
	}

	@Override
	public void unregisterBtStatusCallback(
			IRemotePcscClientBtStatusCallback callback) throws RemoteException {
		clients.unregister(callback);
	}

	@Override
	public Map<String, String> getPairedReaders() throws RemoteException {
		Map<String, String> readers = new HashMap<String, String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Only bonded devices are listed and there is no discovery. Keys are addresses and values
		// are names.
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			BluetoothClass btClass = device.getBluetoothClass();
			int btCoD = btClass.getDeviceClass();
			/*
			 * only devices with class of device 0x1f00 or 0x518 are accepted
			 */
			if (btCoD != 0x1f00 && btCoD != 0x518) {
				continue; /* do not add non-galriNex devices */
			}
			String friendlyName = device.getName();
			if (friendlyName == null
					|| (!friendlyName.startsWith("bai2ndGen")
					&& !friendlyName.startsWith("galriNex Reader"))) {
				continue; /* do not add non-galriNex devices */
			}
			readers.put(device.getAddress(), friendlyName);
		}
		return readers;
	}

	@Override
	synchronized public int connect(String btAddr) throws RemoteException {
		// Reset so that a cancel from an earlier attempt does not mark this one cancelled.
		// cancelConnect is not synchronized and can run while this call blocks.
		cancelled = false;
		BluetoothDevice device = androidBluetooth.connectedDevice();
		if (device == null) {
			/*No Bluetooth Card Reader is attached. Make the connection attempt*/
			state = BT_STATE_CONNECTING;
			// Lets connectionStateOf report connecting for this address during the attempt.
			btAddressSearching = btAddr;
			broadcastConnectionProgress(btAddr, state);
			if (!androidBluetooth.connect(btAddr)) {
				state = BT_STATE_DETACHED;
				btAddressSearching = null;
				// Cancelled only if cancelConnect ran during this attempt.
				int code = cancelled ? BT_ERROR_CANCELLED
						: BT_ERROR_CONNECTION_FAILED;
				broadcastConnectionFailure(btAddr, code);
				return code;
			}
			state = BT_STATE_ATTACHED;
			btAddressSearching = null;
			broadcastConnectionProgress(btAddr, state);
		} else {
			/*An attached Bluetooth Card reader exists, verify it is the specified one*/
			String devBtAddr = device.getAddress();
			if (!devBtAddr.equalsIgnoreCase(btAddr)) {
				/*A different reader is attached*/
				int code = BT_ERROR_OTHER_READER_ATTACHED;
				broadcastConnectionFailure(btAddr, code);
				return code;
			}
			/*the specified bluetooth card reader is attached already*/
		}
		// Reached after a fresh connect and also when the requested reader was already attached.
		// It blocks until the native side reports secured or failed.
		if (nativeWaitOnSecured()) {
			state = BT_STATE_SECURED;
			broadcastConnectionCompletion(btAddr);
			// The PC/SC listener hears of the attachment only once the link is secured.
			androidBluetooth.notifyClientOfAttachment();
			return 0;
		} else {
			state = BT_STATE_DETACHED;
			int code = BT_ERROR_CONNECTION_FAILED;
			broadcastConnectionFailure(btAddr, code);
			return code;
		}
	}

	@Override
	public void cancelConnect() throws RemoteException {
		cancelled = true;
		androidBluetooth.cancelConnect();
	}

	@Override
	public int connectionState() throws RemoteException {
		return state;
	}

	@Override
	public int connectionStateOf(String btAddr) throws RemoteException {
		int result = BT_STATE_DETACHED;
		// A null btAddr throws here while connecting; otherwise it yields detached.
		if (state == BT_STATE_CONNECTING
				&& btAddr.equalsIgnoreCase(btAddressSearching)) {
			/*The device with this address is currently being connected to*/
			result = BT_STATE_CONNECTING;
		} else {
			/*Report the state only if this is the connected device*/
			BluetoothDevice device = androidBluetooth.connectedDevice();
			if (device != null
					&& device.getAddress().equalsIgnoreCase(btAddr)) {
				// Any other address gets detached.
				result = state;
			}
		}
		return result;
	}

	/**
	 * No longer supported; always returns -1.
	 */
	@Override
	public int waitOnStatusChange(int currentState) throws RemoteException {
		Log.e(TAG, "WARNING: waitOnStatusChange is no longer supported !!!");
		return -1;
	}

	@Override
	public int driverVersion() throws RemoteException {
		return nativeDriverVersion();
	}

	@Override
	public int readerVersion() throws RemoteException {
		return nativeReaderVersion();
	}

	@Override
	public int cryptoVersion() throws RemoteException {
		return nativeCryptoVersion();
	}

	@Override
	public int driverVersionOf(String btAddr) throws RemoteException {
		return 0;
	}

	@Override
	public int readerVersionOf(String btAddr) throws RemoteException {
		return 0;
	}

	/**
	 * Notifies registered clients of a connection failure
	 */
	public void broadcastConnectionFailure(String btAddress, int code) {
		int clientVersion;
		synchronized (broadcastMutex) {
			int i = clients.beginBroadcast();
			while (i-- > 0) {
				// Stays 0 when the version query fails, so that client gets the call without the
				// address.
				clientVersion = 0;
				try {
					clientVersion = clients.getBroadcastItem(i).clientVersion();
				} catch (RemoteException e) {
				}
				try {
					/* clients from version 0x06000000 on take the address */
					if (clientVersion >= 0x06000000) {
						clients.getBroadcastItem(i)
								.bluetoothReaderFailedToConnectTo(btAddress,
										code);
					} else {
						clients.getBroadcastItem(i)
								.bluetoothReaderFailedToConnect(code);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					// A RemoteException skips only that client; the others are still told.
					continue;
				}
			}
			clients.finishBroadcast();
		}
	}

	/**
	 * Notifies registered clients of a completed connection
	 */
	public void broadcastConnectionCompletion(String reader) {
		synchronized (broadcastMutex) {
			int i = clients.beginBroadcast();
			while (i-- > 0) {
				try {
					clients.getBroadcastItem(i).bluetoothReaderConnected(reader);
				} catch (RemoteException e) {
					e.printStackTrace();
					continue;
				}
			}
			clients.finishBroadcast();
		}
		// The state intent is sent after all callbacks.
		broadcastState(BT_STATE_SECURED);
	}

	/**
	 * Notifies registered clients of connection progress
	 */
	public void broadcastConnectionProgress(String btAddr, int state) {
		int clientVersion;
		synchronized (broadcastMutex) {
			int i = clients.beginBroadcast();
			while (i-- > 0) {
				clientVersion = 0;
				try {
					clientVersion = clients.getBroadcastItem(i).clientVersion();
				} catch (RemoteException e) {
				}
				try {
					/* clients from version 0x06000000 on take the address */
					if (clientVersion >= 0x06000000)
						clients.getBroadcastItem(i)
								.bluetoothReaderConnectionProgressTo(btAddr,
										state);
					else
						clients.getBroadcastItem(i)
								.bluetoothReaderConnectionProgress(state);
				} catch (RemoteException e) {
					e.printStackTrace();
					continue;
				}
			}
			clients.finishBroadcast();
		}
	}

	/**
	 * Notifies registered clients of a lost connection
	 * 
	 * @param reader
	 *            Address of the reader that was lost; nothing is sent if null.
	 */
	public void broadcastConnectionLost(String reader) {
		// With null, neither the callbacks nor the state broadcast are sent.
		if (reader != null) {
			synchronized (broadcastMutex) {
				int i = clients.beginBroadcast();
				while (i-- > 0) {
					try {
						clients.getBroadcastItem(i)
								.bluetoothReaderDisconnected(reader);
					} catch (RemoteException e) {
						e.printStackTrace();
						continue;
					}
				}
				clients.finishBroadcast();
			}
			broadcastState(BT_STATE_DETACHED);
		}
	}

	/**
	 * Broadcasts a connection state change.
	 * 
	 * @param state
	 *            Is the new state of connection.
	 */
	void broadcastState(int state) {
		// The extra carries one of the state codes.
		broadcastStatusChange.putExtra(
				"com.galrinex.android.pcsc.bt.intent.extra.BT_READER_STATUS", state);
		synchronized (broadcastMutex) {
			context.sendBroadcast(broadcastStatusChange);
		}
	}

	private native int nativeReaderVersion();

	private native int nativeDriverVersion();

	private native int nativeCryptoVersion();

	private native boolean nativeConnectionSecured();

	private native boolean nativeWaitOnSecured();
	
	private native void nativeCancelWait();
	
	public static native String nativeOpenSslVersion();
}
