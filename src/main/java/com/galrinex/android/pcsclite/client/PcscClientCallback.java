/*
 * The service calls this stub with reader attach and detach events, and it passes each event to
 * every registered PcscReaderCallback. The older two-string calls are turned into
 * InterfaceDescriptions with both flags false and, for attach, a null vendor, then handled like
 * the V2 calls. Registration and dispatch share the instance lock.
 */
package com.galrinex.android.pcsclite.client;

import android.app.Activity;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The reader callback registered with the PC/SC service. It hands each attach and detach to the
 * registered PcscReaderCallbacks, on the UI thread of the activity each was registered with.
 */
public class PcscClientCallback extends IRemotePcscClientCallback.Stub {
    /** Client version 6.0: the service sends full descriptions. */
    public static final int CLIENT_VERSION = 6 << 24;

    /**
     * The LinkedHashMap notifies callbacks in registration order; registering the same callback
     * again replaces its activity but keeps its place.
     */
    private final Map<PcscReaderCallback, Activity> callbacks = new LinkedHashMap<PcscReaderCallback, Activity>();

    /**
     * Always returns true; a null activity means synchronous delivery.
     */
    public synchronized boolean register(PcscReaderCallback cb, Activity activity) {
        callbacks.put(cb, activity);
        return true;
    }

    public synchronized void unregister(PcscReaderCallback cb) {
        callbacks.remove(cb);
    }

    @Override
    public int clientVersion() {
        return CLIENT_VERSION;
    }

    @Override
    public void readerAttached(String name, String type) {
        // Older services send no vendor data, so receivers of readerAttached must accept a null
        // vendor.
        readerAttachedV2(new InterfaceDescription(name, type, false, false), null);
    }

    @Override
    public void readerDetached(String name, String type) {
        readerDetachedV2(new InterfaceDescription(name, type, false, false));
    }

    @Override
    public void readerAttachedV2(final InterfaceDescription iface, final VendorDescription vendor) {
        dispatch(iface, vendor, true);
    }

    @Override
    public void readerDetachedV2(final InterfaceDescription iface) {
        dispatch(iface, null, false);
    }

    /**
     * The lock keeps register and unregister from changing the map during the loop. A callback
     * that runs directly runs while the lock is held, so it must not register or unregister, since
     * it would change the map in the middle of the loop on the same thread.
     */
    private synchronized void dispatch(final InterfaceDescription iface, final VendorDescription vendor, final boolean attached) {
        for (Map.Entry<PcscReaderCallback, Activity> entry : callbacks.entrySet()) {
            final PcscReaderCallback cb = entry.getKey();
            Runnable event = new Runnable() {
                @Override
                public void run() {
                    if (attached) {
                        cb.readerAttached(iface, vendor);
                    } else {
                        cb.readerDetached(iface);
                    }
                }
            };
            // A null activity means the callback runs at once on the binder thread.
            if (entry.getValue() != null) {
                entry.getValue().runOnUiThread(event);
            } else {
                event.run();
            }
        }
    }
}
