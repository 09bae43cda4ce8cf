/*
 * Answers ping requests from the connector. Each pass scans the receiver's queue under its
 * monitor, removes every ping intent and counts them, then sends one pong per ping outside the
 * monitor, each tagged with this instance's channelID. A ReentrantLock and Condition pair lets
 * another thread block in blockUntilAfterFirstExchange until the first pong has been sent, or
 * until the loop ends because the receiver was disabled. Between passes the thread waits up to 500
 * ms on the receiver.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.message.ChromeMessage;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPing;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponsePong;

import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PongThread extends Thread
{
	protected static final String	ObjName			= "PongThread::";
	protected static final String	TAG				= "galriNex";
	/**
	 * Fixed once per class load and sent in every pong to identify this app instance.
	 */
	protected static final long		channelID		= System.nanoTime();

	/**
	 * Starts true and is only ever set to false, by ensureFirstResponseIsFlagged.
	 */
	protected boolean				shouldContinueToWait;

	protected Context					context;
	protected ChromeBroadcastReceiver	receiver;
	protected Lock						lock;
	protected Condition					condition;

	public PongThread(Context __context, ChromeBroadcastReceiver __receiver)
	{
		super("PongThread");

		this.receiver = __receiver;
		this.context = __context;
		this.shouldContinueToWait = true;
		this.lock = new ReentrantLock();
		this.condition = this.lock.newCondition();
	}

	/**
	 * blocks until after the first exchange of messages is detected
	 */
	public void blockUntilAfterFirstExchange()
	{
		this.lock.lock();

		// Rechecking the flag in a loop covers spurious wakeups and the case where the signal was
		// sent before this thread waited.
		while (this.shouldContinueToWait)
		{
			this.condition.awaitUninterruptibly();
		}

		this.lock.unlock();
	}

	@Override
	public void run()
	{
		while (this.receiver.isStillEnabled())
		{
			int countOfPingRequestsFound = 0;

			synchronized (this.receiver)
			{
				for (Iterator<Intent> iter = this.receiver.receivedMessages.iterator(); iter.hasNext();)
				{
					// Extract the Request String from the JSON Object received
					// inside a broadcast Intent from the Chrome OS Smart Card
					// Connector
					try
					{
						Intent intent = iter.next();
						// Intents that are not pings stay in the queue. A JSONException skips only
						// the intent being parsed.
						JSONObject arcResponse = new JSONObject(intent.getExtras().getCharSequence("org.chromium.arc.Request").toString());

						if (ChromeRequestPing.foundIn(arcResponse))
						{
							countOfPingRequestsFound++;

							if (ChromeMessage.messageLoggingEnabled())
							{
								Log.d(TAG, String.format("Received new Ping (%d total)", countOfPingRequestsFound));
							}

							// Removing through the iterator is allowed during iteration, and the
							// receiver's monitor keeps onReceive from adding at the same time.
							iter.remove();
						}
					}
					catch (JSONException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			if (countOfPingRequestsFound > 0)
			{
				try
				{
					// One pong object is built and sent once for each ping counted, e.g. three
					// queued pings produce three sends.
					ChromeResponsePong pong = new ChromeResponsePong(channelID);

					while (countOfPingRequestsFound-- > 0)
					{
						if (ChromeResponsePong.messageLoggingEnabled())
						{
							Log.d(TAG, String.format("Returning a Response Pong (Android app instance %d)...", channelID));
						}

						pong.send(this.context);

						// Only the first call releases the waiter; later calls find the flag
						// already false and do nothing.
						ensureFirstResponseIsFlagged();
					}
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}

			synchronized (this.receiver)
			{
				try
				{
					// A ping that arrived after the scan above has already notified, so the
					// wait is bounded and the scan runs again.
					this.receiver.wait(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Releases the waiter even when the receiver was disabled before any ping arrived.
		ensureFirstResponseIsFlagged();
	}

	private long msTime()
	{
		return (System.nanoTime() / 1000000);
	}

	private void ensureFirstResponseIsFlagged()
	{
		// The flag never goes back to true, so once it is false, later calls skip the lock
		// entirely.
		if (this.shouldContinueToWait)
		{
			this.lock.lock();
			this.shouldContinueToWait = false;
			this.condition.signal();
			this.lock.unlock();
		}
	}
}
