package com.galrinex.android.pcsc;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

/** A client's reader callback; 3.x to 5.x clients get names, 6.x and later descriptions. */
interface IRemotePcscClientCallback {
	int clientVersion();
	void readerAttached(String name, String type);
	void readerDetached(String name, String type);
	void readerAttachedV2(in InterfaceDescription iface, in VendorDescription vendor);
	void readerDetachedV2(in InterfaceDescription iface);
}
