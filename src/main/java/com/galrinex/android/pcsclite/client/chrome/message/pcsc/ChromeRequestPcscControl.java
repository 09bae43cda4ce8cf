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
public class ChromeRequestPcscControl extends ChromeRequestPcsc {
    /**
     * 30,000 ms is three times GetAttrib's 10,000 ms.
     */
    private static final long msTimeoutForResponse = 30000L;  // Allows more time than a method such as SCardGetAttrib.

    public ChromeRequestPcscControl(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardControl", context, receiver, msTimeoutForResponse);
    }

    /**
     * Returns null on timeout, error reply or malformed JSON, and errorCode() then gives the
     * reason.
     */
    public Response call(int hCard, int dwControlCode, byte[] sendBuffer) {
        try {
            // PC/SC defines its arguments to be sent to Chrome's SCard Proxy in the required order.
            // They'll ultimately be sent to Chrome as a JSON array, which will be correctly ordered
            // if we create and populate it using the same order PC/SC specifies.
            JSONArray jsonPcscArguments = new JSONArray();
            jsonPcscArguments.put(hCard & 0xffffffffL);
            jsonPcscArguments.put(dwControlCode & 0xffffffffL);
            // The send buffer follows the two masked numbers as a JSON array.
            jsonPcscArguments.put(bytesToJSONArray(sendBuffer));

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
        protected byte[] receiveBuffer;

        public Response(JSONObject arcResponse) throws JSONException {
            super(arcResponse, ChromeRequestPcscControl.this.pcscFunction);
            // Payload element 1 holds the received bytes as a JSON array. If it is absent,
            // JSONException is thrown and call() returns null.
            receiveBuffer = jsonIntArrayToBytes(jsonPayload.getJSONArray(1));
        }

        public byte[] received() { return receiveBuffer; }
    }
}
