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
 */
public class ChromeRequestPcscDisconnect extends ChromeRequestPcsc {
    /**
     * 10,000 ms, or ten seconds.
     */
    private static final long msTimeoutForResponse = 10000L;  // Should respond relatively quickly.

    public ChromeRequestPcscDisconnect(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardDisconnect", context, receiver, msTimeoutForResponse);
    }

    /**
     * Returns null on timeout, error reply or malformed JSON, and errorCode() then gives the
     * reason.
     */
    public Response call(int hCard, int dwDispostion) {
        try {
            // PC/SC defines its arguments to be sent to Chrome's SCard Proxy in the required order.
            // They'll ultimately be sent to Chrome as a JSON array, which will be correctly ordered
            // if we create and populate it using the same order PC/SC specifies.
            JSONArray jsonPcscArguments = new JSONArray();
            // Both values are sent unsigned. For example, an int of -1 goes out as 4294967295.
            jsonPcscArguments.put(hCard & 0xffffffffL);
            jsonPcscArguments.put(dwDispostion & 0xffffffffL);

            // Send the PC/SC command to Chrome and wait for the Response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            if (result != null)
                return new Response(result);
        } catch (JSONException e) {
            Log.e("galriNex", e.getMessage());
        }

        return null;
    }

    public class Response extends ChromeResponseToFunctionResult {
        public Response(JSONObject arcResponse) throws JSONException {
            super(arcResponse, ChromeRequestPcscDisconnect.this.pcscFunction);
        }
    }
}
