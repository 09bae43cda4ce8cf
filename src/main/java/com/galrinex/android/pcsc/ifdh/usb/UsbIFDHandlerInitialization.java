/*
 * Connects a USB reader to the native PC/SC driver and keeps one background watcher running. The
 * watcher waits either for a reader to appear or, once a reader is open, for card changes.
 * initialize must run before setStateNotification, because the first watcher uses appContext, and
 * the attach path uses the permission intent. The attached and opened flags keep repeated attach
 * and detach events from being acted on twice. The permission receiver calls attachmentDetected
 * again once the user grants access.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.ReaderID;
import com.galrinex.android.pcsc.type.VendorDescription;

public class UsbIFDHandlerInitialization implements IFDHandlerInitialization, HandleAttachDetach,
        HandleInsertRemove {

    private static final String TAG = "galriNex";
    private static final String ObjName = "UsbIFDHandlerInitialization::";
    /**
     * The same action string builds the PendingIntent and the receiver's filter, so permission
     * results come back to UserPermissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.galrinex.android.pcsc.ifdh.usb.USB_PERMISSION";

    private IFDHandlerStateNotification gui;
    private Context appContext;
    private NativeAccessToJavaUSB androidUSB;
    private WaitOnStateChange wait;
    private String usbDriverName;
    /**
     * opened becomes true only after androidUSB.handleAttachment succeeds, and isAttached reports
     * it; attached is set on the first attach event even before permission, and is cleared on
     * detach.
     */
    private boolean opened;
    private boolean attached;
    private boolean permissionGranted;
    private PendingIntent permissionIntent;

    private native void nativeInitialize(Context context);
    private native boolean nativeCreateReaderConfigurationFile(String readerName);
    private native boolean nativeIsRunning();

    /**
     * Native libraries backing this handler.
     */
    static {
        System.loadLibrary("galrinex_platform");
        System.loadLibrary("usbreaderifd");
        System.loadLibrary("usbreaderifd-jni");
    }

    /*
     * (non-Javadoc)
     * @see com.galrinex.android.pcsc.type.IFDHandlerInitialization#initialize
     */
    public boolean initialize(Context context) {

        // Returns true only when the Java USB bridge is supported on this OS and the native reader
        // configuration file is created; the permission receiver is registered only in that case.
        boolean initialized = false;

        this.appContext = context.getApplicationContext();
        this.usbDriverName = "USB Smartcard Reader";

        // The driver name, and so the reader name from name(), gets a prefix when running inside
        // one specific host package.
        if (context.getApplicationInfo().packageName.equals(
                "com.galrinex.android.pcsclite.service")) {
            this.usbDriverName = "galriNex " + this.usbDriverName;
        }

        if (NativeAccessToJavaUSB.canBeSupportedOnVersionOS(this.appContext)) {

            this.androidUSB = NativeAccessToJavaUSB.getInstance();

            /*
             * Give the native driver access to Android USB devices.
             */
            this.androidUSB.initialize(appContext);

            nativeInitialize(this.appContext);

            if (nativeCreateReaderConfigurationFile(this.usbDriverName)) {

                this.permissionReceiver = new UserPermissionReceiver();
                this.permissionIntent = 
                    PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                this.appContext.registerReceiver(this.permissionReceiver, filter);

                initialized = true;
            }
        }

        return initialized;
    }

    /**
     * Unregisters the receiver if one was registered. If a watcher is running, it is cancelled,
     * card removal is reported whether or not a card was present, and the bridge detaches the
     * reader.
     */
    public void uninitialize(@SuppressWarnings("unused") Context context) {
        if (this.permissionReceiver != null)
            this.appContext.unregisterReceiver(this.permissionReceiver);
        this.permissionReceiver = null;
        if (this.wait != null) {
            this.wait.cancel();
            this.wait = null;
            notifyCardRemoved();
            this.androidUSB.handleDetachment();
        }
    }

    public void setStateNotification(IFDHandlerStateNotification ipc) {
        this.gui = ipc;
        // The first watcher waits for a reader; the attach path starts the same kind with false
        // while a permission request is pending.
        this.wait = new WaitForReaderStateChange(true, this.appContext, this);
        this.wait.start();
    }

    public String name() {
        return this.usbDriverName + " 00 00";
    }

    public String type() {
        return "USB";
    }

    public ReaderID ID() {
        // Null when the USB bridge holds no open reader.
        Reader reader = this.androidUSB.getReader();
        return reader == null ? null : reader.id();
    }

    public boolean isWireless() {
        return false;
    }

    public boolean isEmbedded() {
        return false;
    }

    public boolean isRunning() {
        return nativeIsRunning(); 
    }

    public boolean isAttached() {
        return this.opened;
    }

    public void notifyCardInserted(byte[] ATR) {
        this.androidUSB.notifyCardInserted(ATR);
    }

    public void notifyCardRemoved() {
        this.androidUSB.notifyCardRemoved();
    }

    /**
     * Ignored once a reader is open. Without permission, the watcher is replaced and permission is
     * requested; the receiver comes back here when access is granted. With permission, a failed
     * open leaves opened false and the current watcher running. On success the card watcher takes
     * over, a present card gets 500 ms, then clients receive interface and vendor details from the
     * reader ID.
     */
    public void attachmentDetected(UsbDevice device) {

        if (this.opened)
            Log.w(TAG, ObjName + "attachmentDetected already opened.");
        else {
            this.attached = true;
            UsbManager usbManager =
                (UsbManager) this.appContext.getSystemService(Context.USB_SERVICE);
            if (!usbManager.hasPermission(device)) {
                // Only one watcher runs at a time: the old one is cancelled before its replacement
                // starts.
                this.wait.cancel();
                usbManager.requestPermission(device, this.permissionIntent);
                this.wait = new WaitForReaderStateChange(false, this.appContext, this);
                this.wait.start();
            } else if (!(this.opened = this.androidUSB.handleAttachment(device)))
                Log.w(TAG, ObjName + "attachmentDetected Failed to open the USB port");
            else {
                this.wait.cancel();
                WaitForCardStateChange waitForCard = new WaitForCardStateChange(this.appContext, this,
                    this, this.androidUSB.getReader());
                this.wait = waitForCard;
                this.wait.start();
                /*
                 * Give a card that is already present a moment before
                 * clients are notified of the attachment.
                 */
                if (waitForCard.cardInserted()) {
                    SystemClock.sleep(500);
                }
                ReaderID reader = this.androidUSB.getReader().id();
                InterfaceDescription description =
                    new InterfaceDescription(name(), type(), isWireless(), isEmbedded());
                VendorDescription vendor =
                    new VendorDescription(reader.product(), reader.manufacturer(),
                        reader.serialNumber());
                this.gui.notifyClientsOfAttachment(description, vendor);
            }
        }
    }

    /**
     * Acts once per attachment. It clears permission, and clients are told of detachment only if
     * the reader had been opened, so a reader that was never opened because permission was denied
     * produces no notice. A reader-waiting watcher is always restarted.
     */
    public void detachmentDetected() {
        if (!this.attached)
            Log.w(TAG, ObjName + "detachmentDetected already notified");
        else {
            this.attached = false;
            this.permissionGranted = false;
            if (this.opened) {
                this.opened = false; 
                this.androidUSB.handleDetachment();
                InterfaceDescription description =
                    new InterfaceDescription(name(), type(), isWireless(), isEmbedded());
                this.gui.notifyClientsOfDetachment(description);
            }
            this.wait.cancel();
            this.wait = new WaitForReaderStateChange(true, this.appContext, this);
            this.wait.start();
        }
    }

    private class UserPermissionReceiver extends BroadcastReceiver {

        private static final String SubObjName = "UserPermissionReceiver::"; 

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the outer instance while reading and updating its flags, and ignores
                // results that arrive when no attachment is pending.
                synchronized (UsbIFDHandlerInitialization.this) { 
                    if (attached) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        permissionGranted = 
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                        if (permissionGranted) {
                            // A grant with a device re-enters attachmentDetected, which now finds
                            // permission held and opens the reader.
                            if (device != null) {
                                //call method to set up device communication
                                attachmentDetected(device);
                            }
                        } else {
                            Log.w(TAG, ObjName + SubObjName + "onReceive "
                                + "WARNING: user has denied the AndroidPcscLiteService permission "
                                + "to use the device: " + device.getDeviceName());
                        }
                    } else
                        Log.i(TAG, ObjName + SubObjName + "onReceive Ignoring stale permission response.");
                }
            }
        }
    }

    /**
     * Null until initialize succeeds, and set back to null by uninitialize, which checks it before
     * unregistering.
     */
    private UserPermissionReceiver permissionReceiver;
}
