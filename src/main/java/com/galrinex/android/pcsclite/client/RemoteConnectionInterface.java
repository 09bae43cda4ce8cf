package com.galrinex.android.pcsclite.client;

import android.app.Activity;

import com.galrinex.android.pcsc.type.InterfaceDescription;

import java.util.List;

/**
 * The way PcscLite reaches the PC/SC service: the Android service, or Chrome OS.
 */
public interface RemoteConnectionInterface {
    boolean register(PcscStatusCallback cb, Activity activity);
    void unregister(PcscStatusCallback cb);
    boolean register(PcscReaderCallback cb, Activity activity);
    void unregister(PcscReaderCallback cb);
    boolean bindPcscService();
    void unbindPcscService();
    List<InterfaceDescription> interfaces();
}
