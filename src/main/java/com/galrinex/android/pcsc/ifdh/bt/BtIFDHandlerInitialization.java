/*
 * Adapts the native Bluetooth reader driver to the IFDHandlerInitialization interface. Loading the
 * class loads three native libraries, and the constructor takes a FipsOpenSSL so that the OpenSSL
 * libraries are loaded before it runs. initialize then runs the native setup and writes the reader
 * configuration file. Attachment state, the reader ID and state notifications all go through the
 * shared NativeAccessToJavaBluetooth singleton, so isAttached and ID reflect whatever device that
 * singleton holds at the moment.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.ReaderID;

/**
 * Initializes the Bluetooth reader driver and reports its state.
 * Loading this class loads the native Bluetooth reader driver libraries.
 */
public class BtIFDHandlerInitialization implements IFDHandlerInitialization, BluetoothReaderDriverInfo
{	
	static{
		// A missing library throws UnsatisfiedLinkError while the class is being initialized, so
		// the class cannot be used.
		System.loadLibrary("galrinex_platform");
		System.loadLibrary("btreaderifd");
		System.loadLibrary("btreaderifd-jni");
	};
	
	/**
	 * This is the same shared instance that IPCInterfaceBtStatus uses, so both see the same
	 * listener and the same connected device.
	 */
	NativeAccessToJavaBluetooth androidBT = NativeAccessToJavaBluetooth.getInstance();
	
	
	/**
	 * @param ossl OpenSSL loader that must have been created first
	 */
	public BtIFDHandlerInitialization(FipsOpenSSL ossl){}

	
	
	/**
	 * @see IFDHandlerInitialization
	 */
	@Override
	public boolean initialize(Context context) {
		// nativeInitialize returns nothing, so the result of initialize comes only from creating
		// the configuration file.
		nativeInitialize(context);
		return nativeCreateReaderConfigurationFile();
	}
	
	
	
	@Override
	public void uninitialize(Context context){
		// Clearing the listener stops the singleton's notifyClientOfAttachment and
		// handleDisconnection from calling back.
		androidBT.setClientNotification(null);
	}

	
	
	@Override
	public boolean isRunning() {
		return nativeIsRunning();
	}

	
	
	@Override
	public String name() {
		return "galriNex Bluetooth Smartcard Reader 00 00";
	}

	
	
	@Override
	public void setStateNotification(IFDHandlerStateNotification pcscListener) {
		androidBT.setClientNotification(pcscListener);
	}
	
	
	
	@Override
	public boolean isAttached(){
		// The singleton sets the device only after a successful connect and clears it on
		// disconnection.
		return (androidBT.connectedDevice() != null);
	}

	
	
	/**
	 * @see IFDHandlerInitialization
	 */
	@Override
	public String type() {
		return "Bluetooth";
	}


	
	/**
	 * @see IFDHandlerInitialization
	 */
	@Override
	public ReaderID ID() {
		ReaderID id = null;
		BluetoothDevice dev = androidBT.connectedDevice();
		if (dev != null){
			// Null is returned when no reader is connected; otherwise the ID carries the connected
			// device's Bluetooth address.
			id = new BtReaderID("galriNex 3000MP", "Example Reader Vendor", dev.getAddress());
		}
		return id;
	}
	

	
	/**
	 * @see IFDHandlerInitialization
	 */
	@Override
	public boolean isWireless(){
		return true;
	}
	
	
	
	/**
	 * @see IFDHandlerInitialization
	 */
	@Override
	public boolean isEmbedded(){
		return false;
	}
	
    private native boolean nativeIsRunning();
    private native boolean nativeCreateReaderConfigurationFile();
    private native void nativeInitialize(Context context);

}
