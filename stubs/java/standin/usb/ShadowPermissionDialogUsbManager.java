package standin.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission dialog: requestPermission shows it (records the
 * request), and grant answers it as the user would. Listed in robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowPermissionDialogUsbManager extends ShadowUsbManager {
    private static UsbDevice askedFor;
    private static PendingIntent answer;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (ShadowPermissionDialogUsbManager.class) {
            askedFor = device;
            answer = pi;
        }
    }

    /** The device whose permission dialog is open, or null. */
    public static synchronized UsbDevice askedFor() {
        return askedFor;
    }

    /** The user allows the app to use the device. */
    public static void grant(Context context) throws PendingIntent.CanceledException {
        UsbDevice device;
        PendingIntent pi;
        synchronized (ShadowPermissionDialogUsbManager.class) {
            device = askedFor;
            pi = answer;
            askedFor = null;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        manager.grantPermission(device);
        pi.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }
}
