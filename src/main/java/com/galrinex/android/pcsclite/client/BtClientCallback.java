package com.galrinex.android.pcsclite.client;

import android.app.Activity;

import com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback;

/**
 * The Bluetooth status callback registered with the service. It hands each event to the
 * registered BtStatusCallback on its activity's UI thread; events that carry no address get the
 * address of the last connect.
 */
public class BtClientCallback extends IRemotePcscClientBtStatusCallback.Stub {
    private static String lastBtAddress;

    private BtStatusCallback callback;
    private Activity activity;

    public static void setLastBtAddress(String btAddr) {
        lastBtAddress = btAddr;
    }

    public synchronized void register(BtStatusCallback cb, Activity activity) {
        this.callback = cb;
        this.activity = activity;
    }

    public synchronized void unregister(BtStatusCallback cb) {
        this.callback = null;
        this.activity = null;
    }

    @Override
    public int clientVersion() {
        return PcscClientCallback.CLIENT_VERSION;
    }

    @Override
    public void bluetoothReaderConnected(final String btAddr) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                callback.btReaderConnected(btAddr);
            }
        });
    }

    @Override
    public void bluetoothReaderDisconnected(final String btAddr) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                callback.btReaderDisconnected(btAddr);
            }
        });
    }

    @Override
    public void bluetoothReaderFailedToConnect(int code) {
        bluetoothReaderFailedToConnectTo(lastBtAddress, code);
    }

    @Override
    public void bluetoothReaderFailedToConnectTo(final String btAddr, final int code) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                callback.btReaderFailedToConnect(btAddr, code);
            }
        });
    }

    @Override
    public void bluetoothReaderConnectionProgress(int state) {
        bluetoothReaderConnectionProgressTo(lastBtAddress, state);
    }

    @Override
    public void bluetoothReaderConnectionProgressTo(final String btAddr, final int state) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                callback.btReaderConnectionProgress(btAddr, state);
            }
        });
    }

    private synchronized void dispatch(final Runnable event) {
        if (callback == null) {
            return;
        }
        final BtStatusCallback target = callback;
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (callback == target) {
                    event.run();
                }
            }
        };
        if (activity != null) {
            activity.runOnUiThread(guarded);
        } else {
            guarded.run();
        }
    }
}
