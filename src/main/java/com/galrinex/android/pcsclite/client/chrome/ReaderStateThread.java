/*
 * Watches the set of PC/SC readers and turns their appearance and disappearance into attach and
 * detach callbacks. run opens a context, and getReaderStates builds a state array with a PnP
 * notification pseudo-reader in slot 0 and one entry per listed reader, reusing earlier entries by
 * name so their known state carries over. run then waits on SCardGetStatusChange with an infinite
 * timeout and handles each change. A change in the PnP slot or a reader going unavailable makes it
 * rebuild the array. Callbacks run on the activity's UI thread when an activity is given, and
 * otherwise on this thread. The loop ends when the receiver is disabled or a PC/SC call fails, and
 * the context is then released.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.app.Activity;
import android.util.Log;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.PcscFunctions;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;

import java.util.ArrayList;

public class ReaderStateThread extends Thread
{
	private static final String ObjName	= "ReaderStateThread::";
	private static final String	TAG									= "galriNex";
	private static final String SPECIAL_PURPOSE_READER_NAME = "\\\\?PnP?\\Notification";

	protected Activity activity;
	protected PcscReaderCallback callback;
	protected PcscFunctions pcsc;
	protected ChromeBroadcastReceiver	receiver;

	public ReaderStateThread(Activity __activity, ChromeBroadcastReceiver _receiver, PcscFunctions _pcsc, PcscReaderCallback _callback)
	{
		super("ReaderStateThread");
		
		this.callback	= _callback;
		this.receiver	= _receiver;
		this.activity	= __activity;
		this.pcsc		= _pcsc;
	}

	/**
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		LPDWORD dword	= new LPDWORD();
		int rc			= pcsc.SCardEstablishContext(2, dword);	// system scope
		
		if (rc == 0)
		{
			int hContext	= dword.dwValue;
			
			SCARD_READERSTATE[] priorReaders	= null;
			
			while (receiver.isStillEnabled())
			{
				// Passing the previous array lets readers that are still listed keep their last
				// known state, so they are not reported as attached again.
				SCARD_READERSTATE[] readers		= getReaderStates(hContext, priorReaders);
				
				if (readers == null)
				{
					Log.d(TAG, ObjName + "run " + "getReaderStates returned null");
					break;
				}
				
				priorReaders	= readers;
				
				// Each pass handles the events in the array, then blocks again on the same array
				// until a change forces a rebuild.
				while (true)
				{
					boolean	done	= true;
					
					for (SCARD_READERSTATE rs : readers)
					{
						// 0x2 = state changed; 0x20c = unknown | unavailable | mute
						if ((rs.dwEventState & 0x2) != 0)
						{
							// A change in the PnP slot means the reader list itself changed; done
							// = false makes the array rebuild, and getReaderStates zeroes this
							// slot afresh.
							if (rs.szReader.equals(SPECIAL_PURPOSE_READER_NAME))
							{
								done	= false;
								continue;
							}
							else
							{
								// A current state of 0 marks an entry that no state has been
								// recorded for yet, such as a reader just added to the list.
								boolean previouslyAvailable	= (rs.dwCurrentState != 0);
								boolean nowUnavailable		= (rs.dwEventState & 0x20c) != 0;
								
								// The callback fires for a new entry or when unavailability flips;
								// e.g. current 0x20 and event 0x2A, where 0x8 is in the 0x20c
								// mask, turns unavailable and reports a detach.
								if (!previouslyAvailable || ((rs.dwCurrentState & 0x20c) != 0) != nowUnavailable)
								{
									if (nowUnavailable)
									{
										Log.d(TAG, ObjName + "run " + String.format("reader \"%s\" became unavailable", rs.szReader));
										
										// A vanished reader must be dropped from the list, so the
										// array is rebuilt.
										done	= false;
									}
									
									final boolean sendAttachCallbackForReader	= !nowUnavailable;
									final boolean wireless						= false;

									if (activity != null)
									{
										// The values are copied into the runnable because it runs
										// later on the UI thread, after rs may have changed.
										class RunCallbackOnUIThread implements Runnable
										{
											String	szReader;
											String	type;
											boolean	attached;

											public RunCallbackOnUIThread(String _szReader, String _type, boolean _attached)
											{
												szReader	= _szReader;
												type		= _type;
												attached	= _attached;
											}

											@Override
											public synchronized void run()
											{
												// Every reader is described as USB and not wireless.
												InterfaceDescription description = new InterfaceDescription(szReader, type, wireless, false);
												
												if (attached)
												{
													callback.readerAttached(description, null);
												}
												else
												{
													callback.readerDetached(description);
												}
											}
										}
										
										activity.runOnUiThread(new RunCallbackOnUIThread(rs.szReader, "USB", sendAttachCallbackForReader));
									}
									else
									{
										InterfaceDescription description = new InterfaceDescription(rs.szReader, "USB", wireless, false);
										if (nowUnavailable)
										{
											callback.readerDetached(description);
										}
										else
										{
											callback.readerAttached(description, null);
										}
									}
								}
								else
								{
									// a card change: the reader stays as it was, only its state is known anew
									rs.dwCurrentState	= (rs.dwEventState & ~0x2);
									continue;
								}
							}
						}
						
						// Clearing the changed bit and storing the result as the current state
						// makes the next wait report only newer changes; e.g. event 0x22 becomes
						// current 0x20.
						rs.dwCurrentState	= (rs.dwEventState & ~0x2);
					}
					
					// keep waiting on the same list while it is still valid
					if (done && (pcsc.SCardGetStatusChange(hContext, -1, readers) == 0))
					{
						// -1 is the all-ones INFINITE timeout, so this blocks until some reader or
						// the PnP slot changes.
						continue;
					}
					
					// Back in the outer loop the array is rebuilt, unless the receiver has been
					// disabled.
					break;
				}
			}
			
			// Reached on every exit from the loop, including a failed rebuild.
			pcsc.SCardReleaseContext(hContext);
		}
		else
		{
			Log.w(TAG, ObjName + "run " + String.format("SCardEstablishContext failed with 0x%08x", rc));
		}
	}

	/**
	 * Lists the readers and returns a fresh state array with current event states filled in. While
	 * the list is empty, it blocks on the PnP slot and lists again. It returns null on any PC/SC
	 * failure, which ends run.
	 */
	private SCARD_READERSTATE[] getReaderStates(int hContext, SCARD_READERSTATE[] priorReaders)
	{
		BYTE_ARRAY mszReaders	= new BYTE_ARRAY();
		
		while (true)
		{
			int rc		= pcsc.SCardListReaders(hContext, mszReaders, null);
			
			// -2146435026 = SCARD_E_NO_READERS_AVAILABLE
			if ((rc == 0) || (rc == -2146435026))
			{
				if (mszReaders.bytes.length > 0)
				{
					ArrayList<Integer>	terminationPositions	= new ArrayList<Integer>();
					
					// The scan stops before the last byte, so the list's final terminator is not
					// counted; e.g. "A\0B\0\0" (length 5) finds NULs at 1 and 3, giving two
					// readers.
					for (int i = 0, len = mszReaders.bytes.length - 1; i < len; i++)
					{
						if (mszReaders.bytes[i] == 0)
						{
							terminationPositions.add(i);
						}
					}
					
					int readerCount	= terminationPositions.size();
					// One extra slot holds the PnP pseudo-reader at index 0.
					SCARD_READERSTATE[] rgReaderStates	= new SCARD_READERSTATE[readerCount + 1];
					
					rgReaderStates[0]			= new SCARD_READERSTATE();
					rgReaderStates[0].szReader	= SPECIAL_PURPOSE_READER_NAME;
					
					int rgPos	=	 1;
					int szPos	=	 0;
					
					for (int i = 0; i < readerCount; i++, rgPos++)
					{
						int position	= terminationPositions.get(i);
						
						int len			= position - szPos;
						
						String szReader	= new String(mszReaders.bytes, szPos, len);
						
						// Moves past the name and its NUL to the start of the next name.
						szPos			= szPos + len + 1;
						
						if (priorReaders != null)
						{
							for (SCARD_READERSTATE prior : priorReaders)
							{
								if (szReader.equals(prior.szReader))
								{
									// The same object is reused so its dwCurrentState carries
									// over. Names not found get a new entry with current state 0,
									// which run treats as newly attached.
									rgReaderStates[rgPos]	= prior;
									
									break;
								}
							}
						}
						
						if (rgReaderStates[rgPos] == null)
						{
							rgReaderStates[rgPos]			= new SCARD_READERSTATE();
							rgReaderStates[rgPos].szReader	= szReader;
						}
					}
					
					// A zero timeout fills in the event states at once; SCARD_E_TIMEOUT only means
					// nothing changed, and is accepted.
					rc	= pcsc.SCardGetStatusChange(hContext, 0, rgReaderStates);
					// -2146435062 = SCARD_E_TIMEOUT
					if ((rc == 0) || (rc == -2146435062))
					{
						// Zeroing the PnP slot keeps a leftover bit from this quick probe from
						// forcing an immediate rebuild in run.
						rgReaderStates[0].dwEventState		= 0;
						rgReaderStates[0].dwCurrentState	= 0;

						return rgReaderStates;
					}

					break;	// an error case so return null 
				}
				else
				{
					// the remote set is currently empty!
					
					SCARD_READERSTATE[] rgReaderStates	= new SCARD_READERSTATE[1];
					
					rgReaderStates[0]			= new SCARD_READERSTATE();
					rgReaderStates[0].szReader	= SPECIAL_PURPOSE_READER_NAME;
					
					// With no readers listed, this blocks (timeout -1 is INFINITE) until the PnP
					// slot reports a change, then lists again.
					rc	= pcsc.SCardGetStatusChange(hContext, -1, rgReaderStates);
					if (rc != 0)
					{
						Log.w(TAG, ObjName + "getReaderStates " + String.format("SCardGetStatusChange failed with 0x%08x", rc));
						
						break;
					}
					
					// go around the while(1) loop
				}
			}
			else
			{
				Log.w(TAG, ObjName + "getReaderStates " + String.format("SCardListReaders failed with 0x%08x", rc));

				break;
			}
		}
		
		// A null result makes run leave its loop and release the context.
		return null;
	}

	private long msTime()
	{
		return (System.nanoTime() / 1000000);
	}
}
