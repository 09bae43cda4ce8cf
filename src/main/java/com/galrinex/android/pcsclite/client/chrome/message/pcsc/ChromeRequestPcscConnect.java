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
public class ChromeRequestPcscConnect extends ChromeRequestPcsc {
    /**
     * 240,000 ms is four minutes.
     */
    private static final long msTimeoutForResponse = 240000L;  // Might take longer due to a long delay waiting
                                                               // for an external transaction

    public ChromeRequestPcscConnect(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardConnect", context, receiver, msTimeoutForResponse);
    }

    /**
     * Returns null on timeout, error reply or malformed JSON, and errorCode() then gives the
     * reason. A non-null Response may still hold a failing return code.
     */
    public Response call(int hContext, String readerName, int shareMode, int preferredProtocols) {
        try {
            // PC/SC defines its arguments to be sent to Chrome's SCard Proxy in the required order.
            // They'll ultimately be sent to Chrome as a JSON array, which will be correctly ordered
            // if we create and populate it using the same order PC/SC specifies.
            JSONArray jsonPcscArguments = new JSONArray();
            // Each numeric argument is masked to an unsigned 32-bit value. readerName is passed as
            // it is.
            jsonPcscArguments.put(hContext & 0xffffffffL);
            jsonPcscArguments.put(readerName);
            jsonPcscArguments.put(shareMode & 0xffffffffL);
            jsonPcscArguments.put(preferredProtocols & 0xffffffffL);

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
        protected int hCard;
        protected int activeProtocol;

        public Response(JSONObject arcResponse) throws JSONException {
            super(arcResponse, ChromeRequestPcscConnect.this.pcscFunction);

            // The payload is [return code, hCard, activeProtocol]. getInt narrows the number, so a
            // handle above Integer.MAX_VALUE comes back with the same 32 bits it was sent with.
            hCard = jsonPayload.getInt(1);
            activeProtocol = jsonPayload.getInt(2);
        }

        public int handle() { return hCard; }

        public int protocol() { return activeProtocol; }
    }
}
