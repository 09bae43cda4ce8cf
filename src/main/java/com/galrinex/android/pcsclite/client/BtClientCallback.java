/*
 * Receives Bluetooth reader events from the PC/SC service through the binder stub and forwards
 * them to one registered BtStatusCallback. Each incoming call is wrapped in an Event and given to
 * dispatch. Dispatch picks up the current callback under the instance lock, then runs the delivery
 * on the registered activity's UI thread, or on the calling thread when no activity was given. The
 * address used by the two address-less calls is static and set from outside through
 * setLastBtAddress.
 */
package com.galrinex.android.pcsclite.client;

import android.app.Activity;

import com.galrinex.android.pcsc.IRemotePcscClientBtStatusCallback;

/**
 * The Bluetooth status callback registered with the service. It hands each event to the
 * registered BtStatusCallback on its activity's UI thread; events that carry no address get the
 * address of the last connect.
 */
public class BtClientCallback extends IRemotePcscClientBtStatusCallback.Stub {
    /**
     * Static, so it is shared by every instance in the process; it stays null until
     * setLastBtAddress runs, and then the address-less events pass null on.
     */
    private static String lastBtAddress;

    /**
     * Read and written only under the instance lock; while it is null, dispatch drops every event.
     */
    private BtStatusCallback callback;
    private Activity activity;

    /** One event, delivered to the callback registered when it arrived. */
    private abstract static class Event {
        /**
         * Called on the registered activity's UI thread, or on the binder thread that made the
         * call when no activity is set.
         */
        abstract void deliver(BtStatusCallback cb);
    }

    public static void setLastBtAddress(String btAddr) {
        lastBtAddress = btAddr;
    }

    /**
     * Replaces any earlier registration, so only one callback gets events at a time; a null
     * activity makes delivery synchronous.
     */
    public synchronized void register(BtStatusCallback cb, Activity activity) {
        this.callback = cb;
        this.activity = activity;
    }

    /**
     * Clears whatever is registered; cb is not compared with the current callback.
     */
    public synchronized void unregister(BtStatusCallback cb) {
        this.callback = null;
        this.activity = null;
    }

    @Override
    public int clientVersion() {
        // Reports the same version number as the reader callback.
        return PcscClientCallback.CLIENT_VERSION;
    }

    @Override
    public void bluetoothReaderConnected(final String btAddr) {
        dispatch(new Event() {
            @Override
            void deliver(BtStatusCallback cb) {
                cb.btReaderConnected(btAddr);
            }
        });
    }

    @Override
    public void bluetoothReaderDisconnected(final String btAddr) {
        dispatch(new Event() {
            @Override
            void deliver(BtStatusCallback cb) {
                cb.btReaderDisconnected(btAddr);
            }
        });
    }

    @Override
    public void bluetoothReaderFailedToConnect(int code) {
        // Same as the addressed variant, with the stored address filled in.
        bluetoothReaderFailedToConnectTo(lastBtAddress, code);
    }

    @Override
    public void bluetoothReaderFailedToConnectTo(final String btAddr, final int code) {
        dispatch(new Event() {
            @Override
            void deliver(BtStatusCallback cb) {
                cb.btReaderFailedToConnect(btAddr, code);
            }
        });
    }

    @Override
    public void bluetoothReaderConnectionProgress(int state) {
        bluetoothReaderConnectionProgressTo(lastBtAddress, state);
    }

    @Override
    public void bluetoothReaderConnectionProgressTo(final String btAddr, final int state) {
        dispatch(new Event() {
            @Override
            void deliver(BtStatusCallback cb) {
                cb.btReaderConnectionProgress(btAddr, state);
            }
        });
    }

    /**
     * The target is captured inside the lock and held by the Runnable, so an event already posted
     * to the UI thread still reaches that callback even if unregister runs before it executes.
     */
    private synchronized void dispatch(final Event event) {
        final BtStatusCallback target = callback;
        if (target == null) {
            return;
        }
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                event.deliver(target);
            }
        };
        // runOnUiThread runs the delivery at once when already on the UI thread, otherwise it
        // queues it.
        if (activity != null) {
            activity.runOnUiThread(delivery);
        } else {
            delivery.run();
        }
    }
}
