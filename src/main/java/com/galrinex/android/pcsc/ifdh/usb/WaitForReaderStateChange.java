/*
 * Reports USB reader attachment or detachment to a HandleAttachDetach handler. start registers
 * this receiver for the system detach broadcast and for UsbAttachActivity's local attach
 * broadcast, then scans the attached devices. If the current state matches wantAttachment, start
 * reports it immediately. Whether a device counts as a reader depends on the host application's
 * package name. cancel unregisters both receivers.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cyraren.Card;

import java.util.HashMap;
import java.util.Iterator;

public class WaitForReaderStateChange extends BroadcastReceiver implements WaitOnStateChange {

    /**
     * Reader names that validateReader accepts when it opens the device through Card.
     */
    static private final String brandedName     = "galriNex 301MP";
    static private final String manufacturerName  = "Biometric Associates,LP";

    /**
     * Package names under which any device with a smart-card-class interface is accepted.
     */
    static private final String credService = "com.galrinex.android.credential.service";
    static private final String credServiceForEnt = "com.galrinex.android.enterprise.credential.service";

    static private final String TAG = "galriNex";
    static private final String ObjName = "WaitForReaderStateChange::";

    /**
     * Decides what start's initial scan reports: true reports a reader that is already attached,
     * false reports that none is attached.
     */
    private boolean wantAttachment;

    private Context appContext;

    private HandleAttachDetach attachHandler;

    public WaitForReaderStateChange(boolean wantAttachment, Context context, HandleAttachDetach notification) {
        this.wantAttachment = wantAttachment;
        appContext = context;
        attachHandler = notification;
    }

    @Override
    synchronized public void start() {

        // register for detachment (system) and attachment (local) events
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        appContext.registerReceiver(this, systemFilter);

        LocalBroadcastManager local = LocalBroadcastManager.getInstance(appContext);
        IntentFilter localFilter = new IntentFilter();
        // The attach broadcast is local and carries the device as UsbManager.EXTRA_DEVICE, which
        // onReceive reads.
        localFilter.addAction(UsbAttachActivity.ACTION_USB_DEVICE_ATTACHED);
        local.registerReceiver(this, localFilter);

        // check for an already attached reader first
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        // Both receivers are registered before this scan, so an event that arrives after the scan
        // is still delivered.
        UsbDevice usbReader = checkForReader(usbManager);

        // notify when the current state is the one being waited for
        if ( wantAttachment == (usbReader!=null) ) {
            if (usbReader != null) {
                attachHandler.attachmentDetected(usbReader);
            } else {
                attachHandler.detachmentDetected();
            }
        }
    }

    @Override
    synchronized public void cancel() {
        // Must follow start, because Context.unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        appContext.unregisterReceiver(this);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(appContext);
        local.unregisterReceiver(this);
    }

    /**
     * Returns the first device that passes validateReader, in the map's iteration order. It
     * returns null if no device passes or the list is null.
     */
    public UsbDevice checkForReader(UsbManager usbManager) {
        UsbDevice ret = null;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null) {
            Log.e(TAG,ObjName+"checkForReader deviceList was null !!!");
        } else {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            if (deviceIterator == null) {
                Log.e(TAG,ObjName+"checkForReader deviceIterator was null !!!");
            } else {
                while (deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    if (validateReader(device)) {
                        ret = device;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Two credential packages accept any device with an interface of the smart-card class. The
     * pcsclite package opens the device and compares its reported name with the two names above.
     * Any other package accepts no device.
     */
    public boolean validateReader(UsbDevice usbDevice) {
        boolean valid = false;
        String packageName = appContext.getApplicationContext().getPackageName();
        if ((packageName.equals(credService)) || (packageName.equals(credServiceForEnt))) {
            for (int i=0;i<usbDevice.getInterfaceCount();i++) {
                UsbInterface usbIf = usbDevice.getInterface(i);
                if (usbIf.getInterfaceClass()==UsbReaderID.USB_SMART_CARD_INTERFACE_CLASS) {
                    valid =true;
                    break;
                }
            }
        } else if (packageName.equals("com.galrinex.android.pcsclite.service")) {
            // open the device and accept it only if it reports one of the expected reader names
            try {
                // Any exception while opening or querying the device skips the rest and leaves
                // valid false, so the device is rejected.
                Card reader = new Card((UsbManager) appContext.getSystemService(Context.USB_SERVICE), usbDevice);
                reader.open();
                valid = brandedName.equals(reader.getReaderName()) || manufacturerName.equals(reader.getReaderName());
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return valid;
    }

    @Override
    synchronized public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Without a handler, events are dropped with a warning. Attach broadcasts are checked with
        // validateReader, but a detach of any USB device, reader or not, is reported.
        if (attachHandler == null) {
            Log.w(TAG,ObjName+"onReceive handler not currently available");
        } else if (action.equals(UsbAttachActivity.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (validateReader(usbDevice)) {
                attachHandler.attachmentDetected(usbDevice);
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            // detach events are not filtered by device
            attachHandler.detachmentDetected();
        }
    }
}
