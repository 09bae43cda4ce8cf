package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Implements messages to be sent from this library to Chrome's PC/SC lite SCard Proxy.
 */
public class ChromeRequestPcsc extends ChromeRequest {
    private static final String ObjName = "ChromeRequestPcsc::";

    // Identifies a message type to be sent to Chrome's PC/SC lite SCard Proxy
    public static final String TYPE_REQUEST = "pcsc_lite_function_call::request";

    /**
     * Shared by every instance. Each call takes the next value, so a response can be matched to
     * its call by request ID.
     */
    protected static int lastID = 0;
    protected int ID;
    protected String pcscFunction;
    protected int error;
    protected ChromeBroadcastReceiver receiver;

    private long msTimeout;

    /**
     * Timeouts above 30,000,000,000 ms (about 347 days) are clamped. The subclasses here pass
     * between 10,000 and 240,000 ms.
     */
    public ChromeRequestPcsc(String pcscFunction, Context context, ChromeBroadcastReceiver receiver, long msTimeout) {
        super(TYPE_REQUEST, context);

        this.pcscFunction = pcscFunction;
        this.receiver = receiver;

        // Cap the timeout so the calling thread can't be made to sleep indefinitely.
        this.msTimeout = (msTimeout > 30000000000L) ? 30000000000L : msTimeout ;
    }

    // Return a descriptor of this instance.
    public String toString() { return super.toString() + String.format("[ID=%d][%s][Timeout=%d]", ID, pcscFunction, msTimeout); }

    // Return the PC/SC lite return value for the last call made using this instance.
    public int errorCode() {return error; }

    // Send a call to Chrome's PC/SC lite SCard proxy containing the given PC/SC parameters.
    // If successful, return the response received from Chrome.
    // If not successful, return null; see errorCode().
    public JSONObject callWithPcscParameters(JSONArray jsonPcscArguments) throws JSONException {
        // A fresh ID per call means a reused instance never takes a late response meant for an
        // earlier call.
        synchronized (ChromeRequestPcsc.class) {
            ID = lastID++;
        }
        error = 0;

        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("function_name", pcscFunction);
        jsonPayload.put("arguments", jsonPcscArguments);

        JSONObject jsonData = new JSONObject();
        jsonData.put("request_id", ID);
        jsonData.put("payload", jsonPayload);

        // Send the request to Chrome.
        sendWithData(jsonData);

        // The deadline is counted from after the broadcast has been sent.
        long msExpireTime = msTime() + this.msTimeout;

        // Wait for the response to arrive at the receiver
        synchronized (receiver) {
            // The receiver's monitor guards receivedMessages. wait() below releases it so new
            // messages can be queued while this thread waits.
            while (true) {
                // Checked before every scan, so a disabled receiver ends the call with
                // SCARD_E_NO_SERVICE even when the response is already queued.
                if (!receiver.isStillEnabled()) {
                    error = 0x8010001E;  // SCARD_E_NO_SERVICE
                    return null;
                }

                // Search the receiver's list of messages received from Chrome to find our response.
                for (Iterator<Intent> it = receiver.receivedMessages.iterator(); it.hasNext(); ) {
                    Intent intentToChrome = it.next();
                    // A queued message whose extra can't be parsed throws JSONException out of
                    // this method.
                    JSONObject arcResponse = new JSONObject(intentToChrome.getExtras().getCharSequence("org.chromium.arc.Request").toString());

                    // Test whether we understand the response we're looking at.
                    if (ChromeResponseToFunction.foundIn(arcResponse)) {
                        // Determine if the response is to us.
                        ChromeResponseToFunction responseToChromeAfterPcscRequest = new ChromeResponseToFunction(arcResponse);
                        // Responses carrying other IDs stay queued for the calls that own them.
                        if (responseToChromeAfterPcscRequest.hasID(ID)) {
                            // We now own this ARC response.
                            it.remove();

                            // Determine whether it's an explicit error response or the result of our function call.
                            if (ChromeResponseToFunctionResult.foundIn(arcResponse)) {
                                if (messageLoggingEnabled())
                                    Log.d("galriNex", String.format("Received ARC response: \n%s", arcResponse.toString(4)));

                                // Built only to read the return code. The null name skips its
                                // per-result log line.
                                ChromeResponseToFunctionResult msg = new ChromeResponseToFunctionResult(arcResponse, null);
                                // A non-zero PC/SC return code still returns the response. Callers
                                // read the code through errorCode().
                                error = msg.returnCode();

                                // Found our PC/SC function return value.
                                return arcResponse;
                            }

                            // A matching response with no payload is an error reply, and it has
                            // already been removed from the queue.
                            logAnyResultError(arcResponse);
                            Log.w("galriNex", "ChromeRequestPcsc::callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
                            error = 0x80100014;  // SCARD_F_UNKNOWN_ERROR
                            return null;
                        }
                    }
                }

                // We didn't find response to our PC/SC function call. Maybe Chrome is sending back responses
                // in a different order than requesting as we hoped they would.
                // Wait until there's another response and hope it's ours when we look again...
                try {
                    // Give up once the timeout has expired.
                    long msNow = msTime();
                    long msWaitUntilTimeout = msExpireTime - msNow;
                    // Recomputed on each pass, so unrelated wakeups don't extend the total wait.
                    // The check also keeps wait() from being given 0, which would wait without
                    // limit.
                    if (msWaitUntilTimeout <= 0) {
                        Log.w("galriNex", "ChromeRequestPcsc::callWithPcscParameters " + String.format("Timed-out waiting for response to %s", pcscFunction));
                        Log.w("galriNex", "ChromeRequestPcsc::callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
                        error = 0x80100014;  // SCARD_F_UNKNOWN_ERROR
                        break;
                    }
                    receiver.wait (msWaitUntilTimeout);
                } catch (java.lang.InterruptedException e) {
                    // Interrupted while waiting; continue to search the receipt queue for our response.
                }
            }

            // A receiver disabled during the wait reports SCARD_E_NO_SERVICE in place of the
            // timeout code.
            if (!receiver.isStillEnabled())
                error = 0x8010001E;  // SCARD_E_NO_SERVICE
        }
        return null;
    }

    /**
     * Logs the error description when the message is a recognised error response, and the raw JSON
     * otherwise.
     */
    protected void logAnyResultError(JSONObject result) throws JSONException {
        Log.w("galriNex", "ChromeRequestPcsc::" + String.format(" An Chrome PC/SC communications error was returned while attempting to send a call to %s", pcscFunction));
        if (ChromeResponseToFunctionError.foundIn(result)) {
            ChromeResponseToFunctionError msg = new ChromeResponseToFunctionError(result);
            Log.w("galriNex", "ChromeRequestPcsc::" + String.format(" Description: %s", msg.error()));
        } else
            Log.w("galriNex", "ChromeRequestPcsc::" + String.format(" Returned JSON:\n%s", result.toString(3)));
    }
};
