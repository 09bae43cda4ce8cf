package com.galrinex.android.pcsc.ifdh.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the system's Bluetooth disconnection and adapter state broadcasts to IPCServiceBtStatus,
 * which handles them in onStartCommand.
 */
public class BtStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, IPCServiceBtStatus.class));
	}
}
