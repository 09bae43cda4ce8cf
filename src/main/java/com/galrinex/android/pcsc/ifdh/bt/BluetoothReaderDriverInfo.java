package com.galrinex.android.pcsc.ifdh.bt;

/**
 * Marks the classes of the Bluetooth reader driver.
 */
public interface BluetoothReaderDriverInfo {
}
