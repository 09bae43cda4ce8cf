/*
 * Runs the PC/SC bound service. On creation it tries each built-in reader handler, keeps the ones
 * that initialize, and wires them to a single IPCInterfacePcsc binder. It then waits until each
 * kept handler reports running. onBind hands out that binder only for the matching interface name,
 * and onDestroy uninitializes the kept handlers.
 */
package com.galrinex.android.pcsclite.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galrinex.android.pcsc.IPCService;
import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.ifdh.bt.BtIFDHandlerInitialization;
import com.galrinex.android.pcsc.ifdh.bt.FipsOpenSSL;
import com.galrinex.android.pcsc.ifdh.usb.UsbIFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerInitialization;

import java.util.ArrayList;

public class IPCServicePcsc extends IPCService {
	private static final String ObjName = "IPCServicePcsc::";
	private static final String TAG = "galriNex";
	
	private IPCInterfacePcsc mBinder;
	private ArrayList<IFDHandlerInitialization> supportedIFDHandlers;

	public IPCServicePcsc() {}

	@Override
	public void onCreate() {
		supportedIFDHandlers = new ArrayList<IFDHandlerInitialization>();
		// Bluetooth is tried before USB; a handler whose initialize returns false is logged and
		// dropped.
		ArrayList<IFDHandlerInitialization> installedIFDHandlers = new ArrayList<IFDHandlerInitialization>();

		Context context = getApplicationContext();

		FipsOpenSSL ssl = new FipsOpenSSL(context);
		installedIFDHandlers.add(new BtIFDHandlerInitialization(ssl));
		installedIFDHandlers.add(new UsbIFDHandlerInitialization());

		for (IFDHandlerInitialization ifdhandler : installedIFDHandlers) {
			if (ifdhandler.initialize(context)) {
				supportedIFDHandlers.add(ifdhandler);
			} else {
				Log.w(TAG, ObjName + "onCreate " + String.format("The %s smartcard reader can not be supported on this device !!!", ifdhandler.name()));
			}
		}

		initialize(context);

		// The binder is built after filtering, so it sees only the supported handlers.
		mBinder = new IPCInterfacePcsc(getApplicationContext(), supportedIFDHandlers);

		for (IFDHandlerInitialization handler : supportedIFDHandlers) {
			// From here on, events from each handler reach the binder's notify methods.
			handler.setStateNotification(mBinder);
		}

		for (IFDHandlerInitialization handler : supportedIFDHandlers) {
			synchronized (handler) {
				// Polls with 100 ms waits, which release the handler's monitor, and ends only when
				// isRunning is true. From the fourth check on, after about 300 ms, each pass logs
				// a message.
				for (int retries = 0; !handler.isRunning(); retries++) {
					if (retries > 2) {
						Log.i(TAG, ObjName + "onCreate " + handler.name() + " is not intialized yet");
					}
					try {
						handler.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		IPCInterfacePcsc ret = null;
		final String requestedInterface = intent.getStringExtra("Interface");
		if (requestedInterface != null) {
			// The extra must equal the simple class name of IRemotePcscService; any other value,
			// or no extra, yields null.
			if (requestedInterface.equals(IRemotePcscService.class.getSimpleName())) {
				ret = mBinder;
			} else {
				Log.w(TAG, ObjName + "onBind received request for unknown interface: " + requestedInterface + " (Returning null)");
			}
		} else {
			Log.w(TAG, ObjName + "onBind received no interface request. Returning null...");
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		Context context = getApplicationContext();
		for (IFDHandlerInitialization ifdhandler : supportedIFDHandlers) {
			ifdhandler.uninitialize(context);
		}
		supportedIFDHandlers = null;
		super.onDestroy();
	}
}
