package com.galrinex.android.pcsc.type;

import android.content.Context;

/**
 * One reader driver (IFD handler) of the PC/SC service: set up, state and identity.
 */
public interface IFDHandlerInitialization {
	boolean initialize(Context context);
	void uninitialize(Context context);
	boolean isRunning();
	String name();
	String type();
	void setStateNotification(IFDHandlerStateNotification notification);
	boolean isAttached();
	ReaderID ID();
	boolean isWireless();
	boolean isEmbedded();
}
