package com.galrinex.android.pcsc.ifdh.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

/**
 * Gateway class that helps establish communication with the native library
 */
public class NativeAccessToJavaUSB implements HandleInsertRemove {
    private static final String TAG = "galriNex";

    private static final String ObjName = "NativeAccessToJavaUSB::";

    /** `class` variables */
    private static NativeAccessToJavaUSB singletonObj = new NativeAccessToJavaUSB();

    /** instance variables */
    private Context    appContext;
    private Reader     reader;

    /**
     * This buffer is shared by every transmit and guarded by the synchronized methods. Each
     * response is copied out, so a later transmit cannot overwrite what a caller holds.
     */
    private byte[] rxBuffer = new byte[768];

    private NativeAccessToJavaUSB() {}

    /**
     * This method returns true if this device can support
     * the USB host mode
     *
     */
    public static boolean canBeSupportedOnVersionOS(Context context) {
        boolean supported = false;

        try {
            Class<?> clazz = Class.forName("android.hardware.usb.UsbManager");
            try {
                // USB host support is detected by reflection: UsbManager and getDeviceList must
                // both exist. Any lookup failure is swallowed and gives false.
                if (clazz.getMethod("getDeviceList") != null) {
                    supported = true;
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
                // we ignore this.. since it does not support. So go on ahead
            }
        } catch (ClassNotFoundException e) {
        }

        if (!supported) {
            Log.w(TAG, ObjName + "canBeSupportedOnVersionOS OS version does not support Host Mode for USB devices.");
        }

        return supported;
    }

    /** this method initializes this system
     */
    public synchronized void initialize(Context context) {
        // cache application context
        if (appContext == null) {
            // Only the first call stores a context, and it stores the application context rather
            // than the caller's. Later calls are ignored.
            appContext = context.getApplicationContext();
        }
    }

    public static NativeAccessToJavaUSB getInstance() {
        return singletonObj;
    }

    public Reader getReader() {
        return reader;
    }

    /** `instance` methods */

    public synchronized boolean handleAttachment(UsbDevice device) {
        boolean result = false;
        try {
            // initialize must have run first so that appContext is set. Any failure leaves reader
            // null and returns false.
            reader = new Reader((UsbManager) appContext.getSystemService(Context.USB_SERVICE), device);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, ObjName + "handleAttachment failed to open the reader");
            e.printStackTrace();
            reader = null;
        }
        return result;
    }

    public synchronized void handleDetachment() {
        if (reader != null) {
            // Once the reference is dropped, later calls see null and report bad state.
            reader = null; // abandon ship, let JVM reclaim
        }
    }

    /*
     * Sends an APDU to the reader and returns the response, or null on failure
     */
    public synchronized byte[] transmit(byte[] txBytes) {
        byte[] rxBytes = null;
        if (reader == null) {
            Log.w(TAG, ObjName + "transmit (bad state)");
        } else {
            // This single-element array acts as an out parameter for the received byte count.
            int[] rxCountParam = new int[1];
            if (!reader.transmitApdu(txBytes, rxCountParam, rxBuffer)) {
                Log.w(TAG, ObjName + "transmit failed to transmit APDU");
            } else {
                rxBytes = Arrays.copyOf(rxBuffer, rxCountParam[0]);
            }
        }
        return rxBytes;
    }

    public synchronized void driverRequestsCurrentCardState() {
        // Only a present, powered card reports an insertion with the ATR. No reader, or any other
        // state, reports removal.
        if (reader == null || reader.getCardState() != Reader.CARD_STATE_PRESENT) {
            notifyCardRemoved();
        } else { // card present
            notifyCardInserted(reader.getATR(false));
        }
    }

    public synchronized byte[] reset() {
        byte[] atr = null;
        // Reset is attempted in any state except absent, which is looser than protocol() and the
        // card state query, both of which require present. It returns null when skipped.
        if (reader == null || reader.getCardState() == Reader.CARD_STATE_ABSENT) {
            Log.w(TAG, ObjName + "reset (bad state)");
        } else {
            atr = reader.getATR(true);
        }
        return atr;
    }

    public synchronized int protocol() {
        // Returns 0 when there is no reader or the card is not present.
        int protocol = 0;
        if (reader == null || reader.getCardState() != Reader.CARD_STATE_PRESENT) {
            Log.w(TAG, ObjName + "protocol (bad state)");
        } else {
            protocol = reader.getProtocol();
        }
        return protocol;
    }

    public synchronized String getDeviceDescription(int stringID) {
        // IDs 1, 2 and 3 select product, manufacturer and serial number. Any other ID, or no
        // reader, returns an empty string.
        String retValue = "";

        if (reader != null) {
            switch (stringID) {
                case 1:
                    retValue = reader.id().product();
                    break;
                case 2:
                    retValue = reader.id().manufacturer();
                    break;
                case 3:
                    retValue = reader.id().serialNumber();
                    break;
                default:
            }
        }
        return retValue;
    }

    //
    // The below are implemented in native code.
    //
    @Override
    public synchronized native void notifyCardInserted(byte[] atr);

    @Override
    public synchronized native void notifyCardRemoved();
}
