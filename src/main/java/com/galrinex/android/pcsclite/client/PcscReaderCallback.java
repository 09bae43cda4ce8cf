/*
 * Called by PcscClientCallback, on the registering activity's UI thread when one was given; the
 * vendor is null for events from the older attach call.
 */
package com.galrinex.android.pcsclite.client;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

/**
 * Told when a reader is attached or detached.
 */
public interface PcscReaderCallback {
    void readerAttached(InterfaceDescription description, VendorDescription vendor);
    void readerDetached(InterfaceDescription description);
    void remoteServiceDoesNotSupportThisInterface();
}
