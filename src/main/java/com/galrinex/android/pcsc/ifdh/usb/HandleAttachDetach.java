package com.galrinex.android.pcsc.ifdh.usb;

import android.hardware.usb.UsbDevice;

/**
 * Receives USB reader attach and detach events.
 */
public interface HandleAttachDetach {
    void attachmentDetected(UsbDevice device);
    void detachmentDetected();
}
