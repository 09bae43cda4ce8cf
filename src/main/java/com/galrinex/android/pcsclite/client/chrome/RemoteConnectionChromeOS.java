/*
 * Bridges PC/SC calls from this Android app to the Chrome OS Smart Card Connector app by sending
 * request messages through a broadcast receiver and returning each call's error code.
 * bindPcscService registers the receiver, starts the pong thread, and pings with a two-second
 * timeout. On a reply it starts a keep-alive ping thread on the returned channel. The bound flag
 * that every SCard method checks is set only later, when onPcscBound runs, and is cleared by
 * unbindPcscService. Status events are forwarded to the registered callbacks, on the UI thread of
 * the first registered Activity if there is one.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscFunctions;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.client.RemoteConnectionInterface;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPing;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponsePong;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscBeginTransaction;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscCancel;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscConnect;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscControl;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscDisconnect;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscEndTransaction;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscEstablishContext;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscGetAttrib;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscGetStatusChange;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscIsValidContext;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscListReaders;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscReconnect;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscReleaseContext;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscSetAttrib;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscStatus;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscTransmit;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Use ARC++ to talk with a connected Chrome OS device.
 */
public class RemoteConnectionChromeOS implements RemoteConnectionInterface, PcscStatusCallback, PcscFunctions {
    /**
     * Prefix added to this class's log messages so their source can be told apart under the shared
     * TAG.
     */
    protected static final String ObjName = "RemoteConnectionChromeOS::";
    /**
     * Scope value that SCardEstablishContext answers locally, with the keep-alive channel, instead
     * of sending an establish-context request to Chrome OS.
     */
    protected static final int SCARD_SCOPE_INSTANCE_CHECK = 0x4;

    protected static final String TAG = "galriNex";
    protected static final String EXTRA_ARC_REQUEST = "org.chromium.arc.Request";
    protected static final String EXTRA_ARC_EXTENTION_ID = "org.chromium.arc.ExtensionId";
    protected static final String ACTION_CHROME_SEND_MSG = "org.chromium.arc.SEND_CHROME_MESSAGE";

    protected Context appContext;
    /**
     * Carries every request and reply; it is non-null from the start of a bind attempt until a
     * failed ping or an unbind, and it also blocks a second bind attempt.
     */
    protected ChromeBroadcastReceiver receiver;
    protected PongThread pongThread;
    protected PingThread pingThread;
    protected ReaderStateThread readerStateThread;
    /**
     * Set only by onPcscBound and cleared only by unbindPcscService; while it is false every SCard
     * method returns the same unbound error code without sending a message.
     */
    protected boolean chromeOsSmartCardConnectorIsBound;
    /**
     * Zero means no instance-check context is open; otherwise it holds the keep-alive channel
     * handed out by SCardEstablishContext, so SCardReleaseContext can recognise and close it
     * locally.
     */
    private   int instanceCheckContext;

    // PC/SC Java interface:
    protected PcscStatusCallback pcscStatusCallback;
    protected PcscReaderCallback readerStatusCallback;
    /**
     * Only the first non-null Activity passed to either register overload is kept; later ones are
     * ignored, and its UI thread is used for all status callbacks.
     */
    protected Activity activity;
    protected JniPcscLite pcsclite;

    /**
     * Takes the application context from the JNI wrapper and passes it to the native initialize
     * before any binding can happen.
     */
    public RemoteConnectionChromeOS(JniPcscLite pcsc) {
        pcsclite = pcsc;
        appContext = pcsclite.applicationContext();
        this.initialize(appContext);
    }

    /**
     * Returns true once a pong arrives, but the connection is not usable yet: SCard calls keep
     * failing until onPcscBound sets the bound flag.
     */
    @Override
    public boolean bindPcscService() {
        boolean success = false;

        // A non-null receiver means an earlier bind attempt is still in place, so this attempt is
        // refused and returns false.
        if (receiver != null) {
            Log.e(TAG, ObjName + "bindPcscService " +
                "You must call unbindPcscService() before you can call " +
                "bindPcscService() again.");
        } else {
            receiver = new ChromeBroadcastReceiver();
            receiver.register(appContext);

            // Start this thread before we ping so that it's ready to handle the "pong"
            pongThread = new PongThread(appContext, receiver);
            pongThread.start();

            // Look for the Chrome OS "Smart Card Connector" as follows:
            // 1.  Send a "ping"
            // 2.  Expect a "pong" in return
            ChromeRequestPing ping = new ChromeRequestPing(appContext, receiver);
            // Waits up to 2000 ms for the connector to reply; a null pong means no reply arrived
            // within that time.
            ping.setTimeout(2000L);
            ChromeResponsePong pong = ping.call();
            // On failure the receiver is unregistered and the fields are reset, so a later
            // bindPcscService call can try again from scratch.
            if (pong == null) {
                Log.w(TAG, ObjName + "bindPcscService " +
                    "Chrome OS \"Smart Card Connector\" app was NOT available.  " +
                    "Please be sure you have installed the app from the Chrome Web Store.");
                receiver.unregister();
                receiver = null;
                pongThread = null;
            } else {
                // Waits until the pong thread has finished its first exchange, so the keep-alive
                // thread does not start pinging the channel before then.
                pongThread.blockUntilAfterFirstExchange();
                Log.i(TAG, ObjName + "bindPcscService " +
                    String.format("Chrome OS \"Smart Card Connector\" app was found. " +
                    "(PC/SC instance %d)", pong.channel()));
                // A "KeepAlive" thread to ping the Chrome OS app over the established
                // channel to keep the connection alive
                pingThread = new PingThread(appContext, receiver, this, pong.channel());
                pingThread.start();
                success = true;
            }
        }

        return success;
    }

    /**
     * Synchronized so that clearing pingThread cannot overlap the instance-check block in
     * SCardEstablishContext, which reads it under the same lock.
     */
    @Override
    public synchronized void unbindPcscService() {
        // Does nothing unless onPcscBound has run, so the receiver and threads of a bind that
        // returned true but was never confirmed stay in place.
        if (chromeOsSmartCardConnectorIsBound) {
            // Release the receiver and drop both intercommunication threads
            // and the reader state thread.
            receiver.unregister();
            receiver = null;
            pingThread = null;
            pongThread = null;
            readerStateThread = null;

            chromeOsSmartCardConnectorIsBound = false;
        }
    }

    /**
     * Replaces any previously registered status callback and always returns true.
     */
    @Override
    public boolean register(PcscStatusCallback callback, Activity activity) {
        pcscStatusCallback = callback;

        if (this.activity == null)
            this.activity = activity;

        return true;
    }

    /**
     * Clears the callback only if it is the same instance that is registered, so a stale
     * unregister cannot remove a newer callback.
     */
    @Override
    public void unregister(PcscStatusCallback callback) {
        if (pcscStatusCallback == callback)
            pcscStatusCallback = null;
    }

    /**
     * Replaces any previously registered reader callback and always returns true. The callback
     * only takes effect for reader-state watching if it is registered before onPcscBound runs.
     */
    @Override
    public boolean register(PcscReaderCallback callback, Activity activity) {
        readerStatusCallback = callback;

        if (this.activity == null)
            this.activity = activity;

        return true;
    }

    /**
     * Uses the same identity check as the status-callback unregister.
     */
    @Override
    public void unregister(PcscReaderCallback callback) {
        if (readerStatusCallback == callback)
            readerStatusCallback = null;
    }

    @Override
    public List<InterfaceDescription> interfaces() {
        List<InterfaceDescription> retVal = null;

        if (chromeOsSmartCardConnectorIsBound == false) {
            Log.e(TAG, "You must call bindPcscService() before we can query PC/SC " +
                "for a list of interfaces it supports.");
        } else {
            Log.e(TAG, ObjName + "interfaces() not implemented yet !!!");
        }

        return retVal;
    }

    /**
     * Sets the bound flag first, so SCard calls made from inside the user's callback already pass
     * the bound check.
     */
    @Override
    public void onPcscBound(final JniPcscLite pcsc) {
        chromeOsSmartCardConnectorIsBound = true;
        // With an Activity, the callback is posted to its UI thread and runs after this method
        // returns; without one, it runs synchronously on the calling thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    pcscStatusCallback.onPcscBound(pcsclite);
                }
            });
        } else {
            pcscStatusCallback.onPcscBound(pcsclite);
        }

        // Start this thread the moment we are bound so that it starts watching the
        // status of readers
        if (readerStatusCallback != null) {
            // The reader-state thread starts only when a reader callback is registered at this
            // moment. It receives the stored Activity, which may be null.
            readerStateThread = new ReaderStateThread(activity, receiver, this, readerStatusCallback);
            readerStateThread.start();
        }
    }

    @Override
    public void onPcscUnbound() {
        // Bound state and the receiver are torn down before the user is notified, so SCard calls
        // made from the callback already return the unbound code.
        unbindPcscService();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    pcscStatusCallback.onPcscUnbound();
                }
            });
        } else {
            pcscStatusCallback.onPcscUnbound();
        }
    }

    /**
     * Forwards the refusal details unchanged, using the same UI-thread-or-direct dispatch as the
     * other status callbacks.
     */
    @Override
    public void onPcscRefused(final JniPcscLite pcsc, final String what, final int why) {

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    pcscStatusCallback.onPcscRefused(pcsc, what, why);
                }
            });
        } else {
            pcscStatusCallback.onPcscRefused(pcsc, what, why);
        }
    }

    //-------------------------------------------------------------------------------

    @Override
    public int SCardEstablishContext(int dwScope, LPDWORD phContext) {
        // The initial value is also what gets returned when Chrome OS reports -2146435052, because
        // that branch only logs and leaves corError unchanged.
        int corError = -2146435043;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            // An instance-check scope never reaches Chrome OS: the context returned is the
            // keep-alive channel number, cast to int, and the same value is stored so a later
            // release can match it.
            if (dwScope == SCARD_SCOPE_INSTANCE_CHECK) {
                // Locks on this so the pingThread check and the channel read cannot interleave
                // with unbindPcscService nulling the thread.
                synchronized (this) {
                    if (pingThread == null) {
                        corError = -2146435042;
                    } else {
                        // Reuse the channel of the "Keep Alive" PingThread as the
                        // instance check context.
                        instanceCheckContext = (int)pingThread.remoteChannel();
                        phContext.dwValue = instanceCheckContext;
                        corError = 0;
                    }
                }
            } else {
                ChromeRequestPcscEstablishContext call =
                    new ChromeRequestPcscEstablishContext(appContext, receiver);
                // phContext is written only when a response object exists; on a null response the
                // caller's value is left as it was.
                ChromeRequestPcscEstablishContext.Response response = call.call(dwScope);

                if (response != null) {
                    phContext.dwValue = response.context();
                }

                if (call.errorCode() == -2146435052) {
                    Log.w(TAG, ObjName + "The Chrome OS Smart Card Connector app did not " +
                        "respond.  It's possible that the user declined the security " +
                        "prompt regarding the connection attempt.");
                } else {
                    corError = call.errorCode();
                }
            }
        }

        return corError;
    }

    /**
     * A handle equal to the stored instance-check context is released by resetting the field to
     * zero, with no message sent. A zero handle never matches because zero means none is open.
     */
    @Override
    public int SCardReleaseContext(int hContext) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else if (instanceCheckContext != 0 && instanceCheckContext == hContext) {
            // Then we're closing the instance check, and NOT the Chrome OS channel
            instanceCheckContext = 0;
        } else {
            ChromeRequestPcscReleaseContext call =
                new ChromeRequestPcscReleaseContext(appContext, receiver);
            call.call(hContext);
            corError = call.errorCode();
        }

        return corError;
    }

    @Override
    public int SCardIsValidContext(int hContext) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            // No local instance-check case here: an instance-check handle is sent to Chrome OS
            // like any other context.
            ChromeRequestPcscIsValidContext call =
                new ChromeRequestPcscIsValidContext(appContext, receiver);
            call.call(hContext);
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * phCard and pdwActiveProtocol must be non-null whenever a response arrives, because both are
     * written without a null check.
     */
    @Override
    public int SCardConnect(int hContext, String szReader,
            int dwShareMode, int dwPreferredProtocols, LPDWORD phCard, LPDWORD pdwActiveProtocol) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscConnect call = new ChromeRequestPcscConnect(appContext, receiver);
            ChromeRequestPcscConnect.Response response =
                call.call(hContext, szReader, dwShareMode, dwPreferredProtocols);
            if (response != null) {
                phCard.dwValue        = response.handle();
                pdwActiveProtocol.dwValue = response.protocol();
            }
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * Only the active protocol is returned; the card handle stays the same as the one passed in.
     */
    @Override
    public int SCardReconnect(int hCard, int dwShareMode,
            int dwPreferredProtocols, int dwInitialization, LPDWORD pdwActiveProtocol) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscReconnect call =
                new ChromeRequestPcscReconnect(appContext, receiver);
            ChromeRequestPcscReconnect.Response response =
                call.call(hCard, dwShareMode, dwPreferredProtocols, dwInitialization);
            if (response != null)
                pdwActiveProtocol.dwValue = response.protocol();
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * Each SCard request below creates a new call object on the shared receiver and returns that
     * call's errorCode after the exchange.
     */
    @Override
    public int SCardDisconnect(int hCard, int dwDisposition) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscDisconnect call =
                new ChromeRequestPcscDisconnect(appContext, receiver);
            call.call(hCard, dwDisposition);
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * Sends only the card handle; the result is the remote error code.
     */
    @Override
    public int SCardBeginTransaction(int hCard) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscBeginTransaction call =
                new ChromeRequestPcscBeginTransaction(appContext, receiver);
            call.call(hCard);
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * dwDisposition is passed through unchanged to Chrome OS.
     */
    @Override
    public int SCardEndTransaction(int hCard, int dwDisposition) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscEndTransaction call =
                new ChromeRequestPcscEndTransaction(appContext, receiver);
            call.call(hCard, dwDisposition);
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * Any output argument may be null and is then skipped; the others are filled from the same
     * response.
     */
    @Override
    public int SCardStatus(int hCard, BYTE_ARRAY szReaderName, LPDWORD pcchReaderLen,
            LPDWORD pdwState, LPDWORD pdwProtocol, BYTE_ARRAY pbAtr, LPDWORD pcbAttrLen) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscStatus call = new ChromeRequestPcscStatus(appContext, receiver);
            ChromeRequestPcscStatus.Response response = call.call(hCard);
            if (response != null) {
                try {
                    // The reader name is stored as UTF-8 bytes. If the charset is unsupported, the
                    // stack trace is printed and the remaining outputs are still filled.
                    if (szReaderName != null)
                        szReaderName.bytes = response.readerName().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Reports one more than the name's character count: an 8-character reader name
                // reports 9.
                if (pcchReaderLen != null)
                    pcchReaderLen.dwValue = response.readerName().length() + 1;
                if (pdwState != null)
                    pdwState.dwValue = response.dwState();
                if (pdwProtocol != null)
                    pdwProtocol.dwValue = response.dwActiveProtocol();
                if (pbAtr != null)
                    pbAtr.bytes = response.ATR();
                // Reports the byte count of the same ATR array that was stored in pbAtr, for
                // example 20 for a 20-byte ATR.
                if (pcbAttrLen != null)
                    pcbAttrLen.dwValue = response.ATR().length;
            }
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * The caller's reader-state array is both sent and updated in place from the response; if the
     * response is null the entries are left untouched.
     */
    @Override
    public int SCardGetStatusChange(int hContext, int msTimeout, SCARD_READERSTATE[] rgReaderStates) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscGetStatusChange call = new ChromeRequestPcscGetStatusChange(appContext, receiver);
            ChromeRequestPcscGetStatusChange.Response response =
                call.call(hContext, msTimeout, rgReaderStates);
            if (response != null)
                response.updateWithResults(rgReaderStates);
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * pbSendBuffer is read without a null check, so it must be non-null. pbRecvBuffer must also be
     * non-null whenever a response arrives.
     */
    @Override
    public int SCardControl(int hCard, int dwControlCode, BYTE_ARRAY pbSendBuffer, BYTE_ARRAY pbRecvBuffer) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscControl call = new ChromeRequestPcscControl(appContext, receiver);
            ChromeRequestPcscControl.Response response = call.call(hCard, dwControlCode, pbSendBuffer.bytes);
            if (response != null) {
                pbRecvBuffer.bytes = response.received();
            }
            corError = call.errorCode();
        }

        return corError;
    }

    @Override
    public int SCardTransmit(int hCard, byte[] pbSendBuffer, BYTE_ARRAY pbRecvBuffer) {
        return -2146435041;
    }

    /**
     * pioSendPci must be non-null because its protocol is sent. Exceptions thrown by the call are
     * logged and swallowed, and the method still returns whatever errorCode the call recorded.
     */
    @Override
    public int SCardTransmitEx(int hCard, SCARD_IO_REQUEST pioSendPci, byte[] pbSendBuffer,
            SCARD_IO_REQUEST pioRecvPci, BYTE_ARRAY pbRecvBuffer) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscTransmit call = new ChromeRequestPcscTransmit(appContext, receiver);
            try {
                ChromeRequestPcscTransmit.Response response =
                    call.call(hCard, pioSendPci.dwProtocol, pbSendBuffer);
                if (response != null) {
                    // The receive PCI does not come from the response; it is given the send
                    // protocol, for example dwProtocol 2 in produces 2 out.
                    if (pioRecvPci != null) {
                        pioRecvPci.dwProtocol = pioSendPci.dwProtocol;
                    }
                    pbRecvBuffer.bytes = response.received();
                } else {
                    Log.w(TAG, ObjName + "SCardTransmitEx received null response");
                }
            } catch (Exception ex) {
                Log.d(TAG, ObjName + "SCardTransmitEx Exception occured: " + ex.getMessage());
            }

            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * Both outputs are optional. pcchReaders receives the response's spaceNeeded value, and
     * exceptions are logged and swallowed as in SCardTransmitEx.
     */
    @Override
    public int SCardListReaders(int hContext, BYTE_ARRAY mszReaders, LPDWORD pcchReaders) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscListReaders call = new ChromeRequestPcscListReaders(appContext, receiver);
            try {
                ChromeRequestPcscListReaders.Response response = call.call(hContext);
                if (response != null) {
                    if (mszReaders != null)
                        mszReaders.bytes = response.mszReaders();
                    if (pcchReaders != null)
                        pcchReaders.dwValue = response.spaceNeeded();
                }
            } catch (Exception ex) {
                Log.d(TAG, ObjName + "SCardListReaders Exception occured: " + ex.getMessage());
            }
            corError = call.errorCode();
        }

        return corError;
    }

    @Override
    public int SCardListReaderGroups(int hContext, BYTE_ARRAY mszGroups, LPDWORD pcchGroups) {
        return -2146435041;
    }

    /**
     * Sends the cancel for the given context and returns the remote error code.
     */
    @Override
    public int SCardCancel(int hContext) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscCancel call = new ChromeRequestPcscCancel(appContext, receiver);
            call.call(hContext);
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * pbAttr must be non-null when a response arrives, because the received bytes replace its
     * array.
     */
    @Override
    public int SCardGetAttrib(int hCard, int dwAttrId, BYTE_ARRAY pbAttr) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscGetAttrib call = new ChromeRequestPcscGetAttrib(appContext, receiver);
            ChromeRequestPcscGetAttrib.Response response = call.call(hCard, dwAttrId);
            if (response != null) {
                pbAttr.bytes = response.received();
            }
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * The attribute bytes are sent as given, and no output is written back.
     */
    @Override
    public int SCardSetAttrib(int hCard, int dwAttrId, byte[] pbAttr) {
        int corError = 0;

        if (chromeOsSmartCardConnectorIsBound == false) {
            corError = -2146435043;
        } else {
            ChromeRequestPcscSetAttrib call = new ChromeRequestPcscSetAttrib(appContext, receiver);
            call.call(hCard, dwAttrId, pbAttr);
            corError = call.errorCode();
        }

        return corError;
    }

    /**
     * Declared native, so its body comes from the loaded JNI library. It runs in the constructor
     * with the application context.
     */
    public native void initialize(Context context);
}
