/*
 * Sends a PC/SC SCardReleaseContext for one context handle over the JSON message channel and waits
 * up to the configured timeout for the reply. A reply is wrapped in Response, which adds nothing
 * to the base result class. call returns null when there is no reply or the JSON cannot be parsed,
 * and logs the parse error.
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

public class ChromeRequestPcscReleaseContext extends ChromeRequestPcsc {

    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscReleaseContext(final Context context,
                                           final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardReleaseContext", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hContext) {
        try {
            // Construct arguments for JSON PCSC.SCardReleaseContext.request.
            JSONArray jsonPcscArguments = new JSONArray();
            // The handle is masked to its unsigned 32-bit value as a long, e.g. -2 becomes
            // 4294967294.
            jsonPcscArguments.put(hContext & 0x00000000ffffffffl);

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardReleaseContext.Response.
            if (result != null) {
                // Nothing here checks the result code; whether the release succeeded is left to
                // the fields Response inherits.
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
            super(arcResponse, ChromeRequestPcscReleaseContext.this.pcscFunction);
        }
    }
}
