/*
 * Sends a PC/SC SCardIsValidContext request for one context handle over the JSON message channel.
 * The reply comes back wrapped in Response, or as null when no reply arrives or it cannot be
 * parsed. Response adds nothing to the base result class, so the caller reads the outcome from its
 * inherited fields.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscIsValidContext extends ChromeRequestPcsc {

    /**
     * Passed to the base constructor as the reply wait; 10000 ms is ten seconds.
     */
    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscIsValidContext(final Context context,
                                           final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardIsValidContext", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hContext) {
        try {

            JSONArray jsonPcscArguments = new JSONArray();
            // Masked so a negative int handle is sent as its unsigned value, e.g. -1 becomes
            // 4294967295.
            jsonPcscArguments.put(hContext & 0x00000000ffffffffl);

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardIsValidContext.Response.
            if (result != null) {
                return new Response(result);
            }

        } catch (JSONException e) {
            Log.e("galriNex", e.getMessage());
        }

        // Something went hard and fast DOWN!
        return null;
    }

    public class Response extends ChromeResponseToFunctionResult {
        public Response(JSONObject arcResponse)
                throws JSONException {
            super(arcResponse, ChromeRequestPcscIsValidContext.this.pcscFunction);
        }
    }
}
