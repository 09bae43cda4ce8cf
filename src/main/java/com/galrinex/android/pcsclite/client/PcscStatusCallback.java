package com.galrinex.android.pcsclite.client;

/**
 * Told when the PC/SC service is bound, unbound or refuses the client.
 */
public interface PcscStatusCallback {
    void onPcscBound(JniPcscLite pcsc);
    void onPcscUnbound();
    void onPcscRefused(JniPcscLite pcsc, String message, int code);
}
