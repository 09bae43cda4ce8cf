package com.galrinex.android.pcsc.ifdh.usb;

/**
 * A wait for a reader or card state change, started and cancelled by its owner.
 */
public interface WaitOnStateChange {
    void start();
    void cancel();
}
