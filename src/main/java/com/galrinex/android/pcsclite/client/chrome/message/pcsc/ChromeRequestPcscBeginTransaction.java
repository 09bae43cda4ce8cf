package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the PC/SC method of the same name using Chrome's SCard Proxy.
 * This method blocks the caller and might not return until a previous transaction ends,
 * the call times out, or some other error occurs.
 */
public class ChromeRequestPcscBeginTransaction extends ChromeRequestPcsc {
    /**
     * 240,000 ms is four minutes, enough to wait for another transaction on the card to end.
     */
    private static final long msTimeoutForResponse = 240000L;  // Response might delay until another card
                                                               // transaction ends.

    public ChromeRequestPcscBeginTransaction(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardBeginTransaction", context, receiver, msTimeoutForResponse);
    }

    /**
     * Returns null on timeout, error reply or malformed JSON, and errorCode() then gives the
     * reason. A non-null Response may still hold a failing return code.
     */
    public Response call(int hCard) {
        try {
            // PC/SC defines its arguments to be sent to Chrome's SCard Proxy in the required order.
            // They'll ultimately be sent to Chrome as a JSON array, which will be correctly ordered
            // if we create and populate it using the same order PC/SC specifies.
            JSONArray jsonPcscArguments = new JSONArray();
            // Masking widens the handle to an unsigned value. For example, 0x80000001 (int
            // -2147483647) is sent as 2147483649, not as a negative number.
            jsonPcscArguments.put(hCard & 0xffffffffL);

            // Send the PC/SC command to Chrome and wait for the Response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            if (result != null)
                return new Response(result);
        } catch (JSONException e) {
            Log.e("galriNex", e.getMessage());
        }

        return null;
    }

    /**
     * An inner class, so its log line carries the outer request's function name.
     */
    public class Response extends ChromeResponseToFunctionResult {
        public Response(JSONObject arcResponse) throws JSONException {
            super(arcResponse, ChromeRequestPcscBeginTransaction.this.pcscFunction);
        }
    }
}
