package com.galrinex.android.pcsclite.client;

/**
 * Told when the Bluetooth status service is bound or unbound, and of each Bluetooth reader event.
 */
public interface BtStatusCallback {
    void onBtStatusBound(BtReader btReader);
    void onBtStatusUnbound();
    void btReaderConnected(String btAddr);
    void btReaderDisconnected(String btAddr);
    void btReaderFailedToConnect(String btAddr, int code);
    void btReaderConnectionProgress(String btAddr, int state);
}
