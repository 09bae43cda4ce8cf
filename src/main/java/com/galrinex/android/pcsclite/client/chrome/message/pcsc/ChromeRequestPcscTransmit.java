/*
 * Sends an APDU to a card through PC/SC SCardTransmit over the JSON message channel and returns
 * the card's reply bytes. call builds the argument array as the handle, a send-protocol object,
 * the command bytes and a null, then waits up to 30000 ms. A reply is wrapped in Response, and no
 * reply or a parse failure gives null. Response takes the received bytes from payload element 2.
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

public class ChromeRequestPcscTransmit extends ChromeRequestPcsc {

    private static final long msTimeoutForResponse = 30000;

    public ChromeRequestPcscTransmit(final Context context,
                                     final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardTransmit", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hCard,
                         final int dwProtocol,
                         final byte[] sendBuffer) {
        try {
            // Construct arguments for JSON PCSC.SCardTransmit.request.
            JSONArray jsonPcscArguments = new JSONArray();
            jsonPcscArguments.put(hCard & 0x00000000ffffffffl);

            // The protocol is formatted as a signed decimal and, unlike the handle, is not masked;
            // for protocol 2 the object reads {"protocol":2}.
            JSONObject jsonSendPci = new JSONObject(String.format("{\"protocol\":%d}", dwProtocol));
            jsonPcscArguments.put(jsonSendPci);
            jsonPcscArguments.put(bytesToJSONArray(sendBuffer));
            // JSON null fills the receive-PCI position that follows the send buffer.
            jsonPcscArguments.put(JSONObject.NULL);

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardTransmit.Response.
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

        protected byte[] receiveBuffer;

        public Response(JSONObject arcResponse)
                throws JSONException {
            super(arcResponse, ChromeRequestPcscTransmit.this.pcscFunction);
            // Element 2 holds the response bytes as integers; if it is missing or not an array, a
            // JSONException is thrown and call() returns null.
            receiveBuffer = jsonIntArrayToBytes(jsonPayload.getJSONArray(2));
        }

        public byte[] received() {
            return receiveBuffer;
        }
    }
}
