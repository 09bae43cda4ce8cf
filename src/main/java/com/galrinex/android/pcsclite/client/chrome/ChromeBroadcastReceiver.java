/*
 * Collects Chrome message broadcasts on a private background HandlerThread and queues the intents
 * in receivedMessages, using this object's monitor both to guard that list and to wake waiting
 * threads through notifyAll. register must run before unregister, which only acts once: it stops
 * the looper, empties the queue and wakes waiters so they see the disabled state.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class ChromeBroadcastReceiver
extends	BroadcastReceiver
{
	private static final String	ACTION_RECEIVE_MSG	= "org.chromium.arc.CHROME_MESSAGE_RECEIVED";
	private static final String	ObjName				= "ChromeBroadcastReceiver::";
	protected static final String TAG				= "galriNex";

	private boolean	enabled;
	private Context	context;
	private Looper	looper;
	private Handler	handler;
	
	/**
	 * Shared with other threads; iterate or modify it only while holding this receiver's monitor,
	 * as onReceive does.
	 */
	public List<Intent>	receivedMessages = new ArrayList<Intent>();
	
	public void register(Context __context)
	{
		context = __context;
		
    	// A dedicated looper makes onReceive run on this background thread rather than the
    	// caller's main thread.
    	HandlerThread receiverThread = new HandlerThread("Chrome OS Receiver Thread", Process.THREAD_PRIORITY_BACKGROUND);
    	receiverThread.start();

    	looper	= receiverThread.getLooper();
    	handler	= new Handler(looper);
    	
		context.registerReceiver(this, new IntentFilter(ACTION_RECEIVE_MSG), null, handler);
		
		enabled	= true;
	}
	
	public void unregister()
	{
		synchronized (this)
		{
			if (enabled)
			{
				enabled		= false;
				
				context.unregisterReceiver(this);
				
				handler				= null;
				// Quitting the looper lets the HandlerThread started in register finish.
				looper.quit();
				looper				= null;
				
				receivedMessages.clear();
				
				// Waiters blocked in receiver.wait wake up at once and can see isStillEnabled()
				// return false.
				notifyAll();
			}
		}
	}

	public void setAsDisabled()
	{
		unregister();
	}

	public boolean isStillEnabled()
	{
		return enabled;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		synchronized (this)
		{
			receivedMessages.add(intent);
			
			notifyAll();
		}
	}
}
