/*
 * Sends a PC/SC SCardReconnect for a card handle through the JSON message channel and exposes the
 * negotiated protocol. call masks the handle and the mode, protocol and initialization words to
 * unsigned values, then waits for the reply. The reply is wrapped in Response; call returns null
 * when no reply arrives or parsing fails. Response reads the active protocol from payload element
 * 1.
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

public class ChromeRequestPcscReconnect extends ChromeRequestPcsc {

    /**
     * 240000 ms is four minutes, far longer than the ten- and thirty-second waits of the
     * neighbouring requests.
     */
    private static final long msTimeoutForResponse = 240000;

    public ChromeRequestPcscReconnect(final Context context,
                                      final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardReconnect", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hCard,
                         final int dwModeMask,
                         final int dwPreferredProtocols,
                         final int dwInitialization) {
        try {
            // Construct arguments for JSON PCSC.SCardReonnect.request.
            JSONArray jsonPcscArguments = new JSONArray();
            // Each int is sent as its unsigned 32-bit value, so a flag word with bit 31 set goes
            // out as a large positive number, not a negative one.
            jsonPcscArguments.put(hCard & 0x00000000ffffffffl);
            jsonPcscArguments.put(dwModeMask & 0x00000000ffffffffl);
            jsonPcscArguments.put(dwPreferredProtocols & 0x00000000ffffffffl);
            jsonPcscArguments.put(dwInitialization & 0x00000000ffffffffl);

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardReonnect.Response.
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

        protected int activeProtocol;

        public Response(JSONObject arcResponse)
                throws JSONException {
            super(arcResponse, ChromeRequestPcscReconnect.this.pcscFunction);

            // getInt throws if element 1 is missing or not numeric, and call() then logs the error
            // and returns null.
            activeProtocol = jsonPayload.getInt(1);
        }

        public int protocol() {
            return activeProtocol;
        }
    }
}
