package com.galrinex.android.pcsc.type;

/**
 * Receives a reader driver's attach and detach events.
 */
public interface IFDHandlerStateNotification {
	void notifyClientsOfAttachment(InterfaceDescription iface, VendorDescription vendor);
	void notifyClientsOfDetachment(InterfaceDescription iface);
}
