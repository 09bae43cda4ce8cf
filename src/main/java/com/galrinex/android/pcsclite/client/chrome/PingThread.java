/*
 * Keeps checking that the remote connector answers. It reports a bound state, then sends a ping
 * and, for each pong that comes back, sleeps about 3989 ms on the shared receiver's monitor before
 * the next ping. When a ping gets no pong, it disables the receiver, which also ends every other
 * loop that tests isStillEnabled(), and then reports an unbound state.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPing;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponsePong;

public class PingThread extends Thread
{
	private static final String ObjName	= "PingThread::";

	protected static final String	TAG								= "galriNex";

	/**
	 * Milliseconds between the end of one pong and the next ping.
	 */
	protected static final int		msPingInterval					= 3989;

	protected	long						boundChannel;
	protected	PcscStatusCallback			pcscStatusCallback;
	protected	Context						context;
	protected	ChromeBroadcastReceiver		receiver;

	public PingThread(Context __context, ChromeBroadcastReceiver receiver,
			PcscStatusCallback pcscStatusCallback, long initialValueForRemoteChannel)
	{
		super("PingThread");
		
		this.pcscStatusCallback	= pcscStatusCallback;
		this.context			= __context;
		this.receiver			= receiver;
		this.boundChannel		= initialValueForRemoteChannel;
	}

	@Override
	public void run()
	{
		// Reported before the first ping, so the bound state does not depend on a pong arriving.
		pcscStatusCallback.onPcscBound(null);

		while (receiver.isStillEnabled())
		{
			ChromeRequestPing ping = new ChromeRequestPing(context, receiver);
			ChromeResponsePong pong = ping.call();

			if (pong != null)
			{
				long	msRemainingTime	= msPingInterval;
				long	msStartTime		= msTime();
				long	msExpireTime	= msStartTime + msRemainingTime;

				synchronized (receiver)
				{
					do
					{
						try
						{
							// Every incoming broadcast and unregister call notifyAll on the
							// receiver, so the wait can end early; the deadline is recomputed each
							// time, e.g. a wake at 1000 ms leaves 2989 ms to wait.
							receiver.wait(msRemainingTime);
						}
						catch (InterruptedException e)
						{
							Log.w(TAG, ObjName + "run " + "Ping query interval was interrupted:" + e.getMessage());
						}
						
						long msCurrentTime	= msTime();
						
						msRemainingTime		= msExpireTime - msCurrentTime;
					}
					while ((msRemainingTime > 0) && (receiver.isStillEnabled()));
				}
			}
			else
			{
				Log.w(TAG, ObjName + "run " + "The remote Chrome OS Smart Card Connector app is no longer available !!!");
				
				// Disabling stops this loop and the other threads that share the receiver.
				receiver.setAsDisabled();
				
				pcscStatusCallback.onPcscUnbound();
				
				break;		// get out of the while loop
			}
		}
	}

	private long msTime()
	{
		// nanoTime is monotonic, so changes to the wall clock do not stretch or cut the interval.
		return (System.nanoTime() / 1000000);
	}

	public long remoteChannel()
	{
		return boundChannel;
	}
}
