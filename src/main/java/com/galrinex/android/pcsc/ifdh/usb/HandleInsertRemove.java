package com.galrinex.android.pcsc.ifdh.usb;

/**
 * Receives card insert and removal events.
 */
public interface HandleInsertRemove {
    void notifyCardInserted(byte[] atr);
    void notifyCardRemoved();
}
