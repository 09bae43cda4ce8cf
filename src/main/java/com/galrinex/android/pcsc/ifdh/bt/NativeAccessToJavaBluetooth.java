/*
 * Holds the single RFCOMM connection to a reader and lets the native driver send and receive bytes
 * over it. connect opens the socket and a buffered input stream and reports the connection to the
 * native side; send and receive then use that socket. handleDisconnection closes it, clears all
 * state and notifies both the native side and the registered listener. cancelConnect may run on
 * another thread during connect and is detected through the connecting flag. Most methods
 * synchronize on the one shared instance, but connectedDevice reads remoteDevice without locking.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class permits the galriNex IFDHandler to directly issue
 * Bluetooth RFCOMM commands from one end of the Android JNI, to the other
 * end of the galriNex 3000MP Card Reader.
 */
public class NativeAccessToJavaBluetooth implements BluetoothReaderDriverInfo {
	
	private static final String ObjName = "NativeAccessToJavaBluetooth::";
	private static final String TAG = "galriNex";
	/**
	 * Service UUID used to look up the reader's RFCOMM service record.
	 */
	private final static UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Created eagerly, so the default adapter is fetched when the class is initialized.
	 */
	private static NativeAccessToJavaBluetooth singletonObj = new NativeAccessToJavaBluetooth();

	// private vars
	private BluetoothAdapter adapter;
	private BluetoothSocket socket;
	/**
	 * Non-null only between a completed connect and the next handleDisconnection; callers use it
	 * as the attached flag.
	 */
	private BluetoothDevice remoteDevice;
	private BufferedInputStream in;
	/**
	 * True only while socket.connect is running; cancelConnect clears it so connect can tell that
	 * the attempt was cancelled.
	 */
	private boolean connecting;
	private IFDHandlerStateNotification notify;

	private NativeAccessToJavaBluetooth() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized void setClientNotification(IFDHandlerStateNotification pcscListener){
		notify = pcscListener;
	}
	
	public synchronized void notifyClientOfAttachment(){
		if (notify != null) {
			// With no connected device, the vendor description carries an empty address.
			String address = remoteDevice == null ? "" : remoteDevice.getAddress();
			InterfaceDescription  interfaceDescription = new InterfaceDescription("galriNex Bluetooth Smartcard Reader 00 00", "Bluetooth", true,  false);
			VendorDescription vendorDescription = new VendorDescription("galriNex 3000MP", "Example Reader Vendor", address);
			notify.notifyClientsOfAttachment(interfaceDescription, vendorDescription);
		}
	}

	public static NativeAccessToJavaBluetooth getInstance() {
		return singletonObj;
	}

	/**
	 * Not synchronized, so it returns at once even while connect or receive holds the lock.
	 */
	public BluetoothDevice connectedDevice() {
		return remoteDevice;
	}

	synchronized public void handleDisconnection() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e1) {}
		// Errors from close are ignored, and the state is cleared either way.
		socket = null;
		in = null;
		remoteDevice = null;
		connecting = false;
		// The native side is told before the Java listener.
		notifyDisconnection();
		if (notify != null) {
			InterfaceDescription  interfaceDescription = new InterfaceDescription("galriNex Bluetooth Smartcard Reader 00 00", "Bluetooth", true,  false);
			notify.notifyClientsOfDetachment(interfaceDescription);
		}
	}

	synchronized public boolean send(byte[] txBytes) {
		if (socket != null) {
			try {
				OutputStream out = socket.getOutputStream();
				// Returns true once the bytes are written; an IOException returns false but leaves
				// the connection fields as they are.
				out.write(txBytes);
				return true;
			} catch (IOException e) {
				Log.w(TAG,
						"WARNING: send failed (disconnection assumed)");
			}
		} else {
			Log.e(TAG, "ERROR: send has no socket !!!");
		}
		return false;
	}

	synchronized public byte[] receive(int numbytes) {
		// Blocks until exactly numbytes bytes arrive. Example: numbytes 10 with reads of 4 and
		// then 6 fills offsets 0-3 and then 4-9, and the array is returned.
		byte[] rcvdBytes = new byte[numbytes];
		int total = 0;
		int retrieve = numbytes;
		if (in != null) {
			while (total < numbytes) {
				try {
					int count = in.read(rcvdBytes, total, retrieve);
					if (count < 0) {
						/* end of stream: the reader is gone */
						Log.w(TAG,
								"WARNING: receive failed (disconnection assumed)");
						// Bytes already read are discarded.
						return null;
					}
					total += count;
					retrieve -= count;
				} catch (IOException e) {
					Log.w(TAG,
							"WARNING: receive failed (disconnection assumed)");
					return null;
				}
			}
			return rcvdBytes;
		} else {
			Log.e(TAG, "ERROR: receive has no InputStream !!!");
		}
		return null;
	}

	public boolean connect(String deviceAddress) {
		// Uses a local adapter and a local device; the remoteDevice field is set only on success.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceAddress);
		// An existing connection makes this return false without touching it.
		if (this.remoteDevice != null) {
			Log.e(TAG, "Already connected !!!");
		} else {
			try {
				// The lock is released around the blocking socket.connect so that cancelConnect
				// can close the socket from another thread.
				synchronized(this){
					socket = remoteDevice.createRfcommSocketToServiceRecord(spp);
					connecting = true;
				}
				socket.connect();
				synchronized(this){
					/* connecting is cleared when cancelConnect was called */
					if (connecting) {
						connecting = false;
						in = new BufferedInputStream(socket.getInputStream(), 1400);
						this.remoteDevice = remoteDevice;
						// The native side is told while the lock is still held, before true is
						// returned.
						notifyConnection(deviceAddress);
						return true;
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "connecting... did not find reader.");
			}
			// Reached after an IOException or a cancelled attempt; all connection state is reset.
			synchronized(this){
				socket = null;
				in = null;
				this.remoteDevice = null;
				connecting = false;
			}
		}
		return false;
	}

	synchronized public void cancelConnect(){
		// Only an attempt in progress is cancelled; an established connection is left alone.
		if (socket != null && connecting){
			try {
				connecting = false;
				// Closing the socket makes the blocking connect fail, so connect returns false.
				socket.close();
			} 
			catch (IOException e) {
				Log.e(TAG, ObjName +"cancelConnect socket.close() failed. Printing stack trace:");
				e.printStackTrace();
			}
			
		}
	}
	
	private native void notifyDisconnection();
	private native void notifyConnection(String macaddr);

}
