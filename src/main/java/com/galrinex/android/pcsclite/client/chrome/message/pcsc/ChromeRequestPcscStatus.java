/*
 * Queries PC/SC SCardStatus for one card handle over the JSON message channel and unpacks the
 * reply into plain fields. call sends the masked handle, waits for the reply and wraps it in
 * Response, or returns null when no reply arrives or parsing fails. Response reads the reader
 * name, state, active protocol and ATR from payload elements 1 to 4. The accessors hand these back
 * unchanged.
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

public class ChromeRequestPcscStatus extends ChromeRequestPcsc {

    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscStatus(final Context context,
                                   final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardStatus", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hCard) {
        try {
            // Construct arguments for JSON PCSC.SCardStatus.request.
            JSONArray jsonPcscArguments = new JSONArray();
            jsonPcscArguments.put(hCard & 0x00000000ffffffffl);

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardStatus.Response.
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

        protected String name;
        protected int state;
        protected int activeProtocol;
        protected byte[] atr;

        public Response(JSONObject arcResponse)
                throws JSONException {
            super(arcResponse, ChromeRequestPcscStatus.this.pcscFunction);
            // Elements 1 to 4 must all be present with matching types. Otherwise a JSONException
            // reaches call(), which logs it and returns null.
            name = jsonPayload.getString(1);
            state = jsonPayload.getInt(2);
            activeProtocol = jsonPayload.getInt(3);
            // The ATR arrives as a JSON array of integers and is turned into bytes by the
            // inherited jsonIntArrayToBytes.
            atr = jsonIntArrayToBytes(jsonPayload.getJSONArray(4));
        }

        public String readerName() {
            return this.name;
        }

        public int dwState() {
            return this.state;
        }

        public int dwActiveProtocol() {
            return this.activeProtocol;
        }

        /**
         * Returns the internal array itself, so changes made by the caller are seen by later
         * calls.
         */
        public byte[] ATR() {
            return this.atr;
        }
    }
}
