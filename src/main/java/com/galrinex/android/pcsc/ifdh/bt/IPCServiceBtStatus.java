/*
 * Android service that brings up the Bluetooth reader driver and exposes IPCInterfaceBtStatus to
 * binding clients. onCreate loads the OpenSSL libraries, then the driver libraries, initializes
 * the driver and creates the binder, in that order. onBind hands out the binder only to intents
 * that name the IRemotePcscServiceBtStatus interface. onStartCommand turns Bluetooth disconnection
 * and adapter restart intents into handleDisconnection calls on that binder.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galrinex.android.pcsc.IPCService;
import com.galrinex.android.pcsc.IRemotePcscServiceBtStatus;

public class IPCServiceBtStatus extends IPCService {
	private static final String ObjName = "IPCServiceBtStatus::";
	private static final String TAG = "galriNex";
	private IPCInterfaceBtStatus mBinder;

	@Override
	public void onCreate() {
		// The application context is used for every setup step and for the status broadcasts.
		Context context = getApplicationContext();
		/* Loads the OpenSSL libraries */
		FipsOpenSSL ossl = new FipsOpenSSL(context);
		/* Loads the bluetooth native driver libraries */
		BtIFDHandlerInitialization ifdHandler = new BtIFDHandlerInitialization(
				ossl);
		/* Initializes the bluetooth native driver */
		ifdHandler.initialize(context);
		initialize(context);
		// The binder is built last, so its constructor sees any device already connected in the
		// singleton and starts in the attached or secured state.
		mBinder = new IPCInterfaceBtStatus(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder result = null;
		String iface = intent.getStringExtra("Interface");
		if (iface != null) {
			// Example: an "Interface" extra of "IRemotePcscServiceBtStatus" returns mBinder; any
			// other value, or no extra, returns null.
			if (intent.getStringExtra("Interface").equals(
					IRemotePcscServiceBtStatus.class.getSimpleName())) {
				result = mBinder;
			} else {
				Log.w(TAG, ObjName + "onBind received request for unknown"
						+ " interface: " + iface + " (Returning null)");
			}
		} else {
			Log.w(TAG, ObjName + "onBind received no interface request."
					+ " Returning null...");
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action
						.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					BluetoothDevice remoteDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (remoteDevice != null) {
						// handleDisconnection ignores an address that is not the connected
						// device's.
						mBinder.handleDisconnection(remoteDevice.getAddress());
					}
				} else if (action
						.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					int previousState = intent
							.getIntExtra(
									BluetoothAdapter.EXTRA_PREVIOUS_STATE,
									-1);
					// Only a change coming from STATE_OFF is handled; the -1 default means a
					// missing extra is ignored.
					if (previousState == BluetoothAdapter.STATE_OFF) {
						/* Bluetooth is probably restarting */
						Log.w(TAG,
								"IPCServiceBtStatus::onStartCommand Android Bluetooth stack restarting");
						// A null address makes handleDisconnection drop whatever device is
						// connected.
						mBinder.handleDisconnection(null);
					}
				}
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above handles.
		return IPCService.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
