package com.galrinex.android.pcsc.ifdh.usb;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started by the system when a reader of xml/device_filter_usb is plugged in. It hands the device
 * to the driver (WaitForReaderStateChange) with an app-local broadcast and finishes, showing
 * nothing.
 */
public class UsbAttachActivity extends Activity {
    static final String ACTION_USB_DEVICE_ATTACHED = "com.galrinex.android.pcsc.ifdh.usb.ACTION_USB_DEVICE_ATTACHED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null && new UsbDeviceList(this).has(device.getVendorId(), device.getProductId())) {
            Intent attached = new Intent(ACTION_USB_DEVICE_ATTACHED);
            attached.putExtra(UsbManager.EXTRA_DEVICE, device);
            LocalBroadcastManager.getInstance(this).sendBroadcast(attached);
        }
        finish();
    }
}
