/*
 * Sets a reader attribute through PC/SC SCardSetAttrib over the JSON message channel. call packs
 * three values into the argument array: the card handle, the attribute id as an unsigned value,
 * and the attribute bytes converted by the inherited bytesToJSONArray. It returns the reply
 * wrapped in Response, or null when no reply arrives or it cannot be parsed.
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

public class ChromeRequestPcscSetAttrib extends ChromeRequestPcsc {

    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscSetAttrib(final Context context,
                                      final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardSetAttrib", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hCard,
                         final int dwAttrId,
                         final byte[] sendBuffer) {
        try {
            // Construct arguments for JSON PCSC.SCardSetAttrib.request.
            JSONArray jsonPcscArguments = new JSONArray();
            jsonPcscArguments.put(hCard & 0x00000000ffffffffl);
            // Because of the mask, an attribute id with bit 31 set still goes out as a positive
            // number.
            jsonPcscArguments.put(dwAttrId & 0x00000000ffffffffl);
            // The whole buffer is sent with no separate length argument, so the array length is
            // the attribute length.
            jsonPcscArguments.put(bytesToJSONArray(sendBuffer));

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardSetAttrib.Response.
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
            // This constructor reads no payload elements of its own.
            super(arcResponse, ChromeRequestPcscSetAttrib.this.pcscFunction);
        }
    }
}
