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
public class ChromeRequestPcscEstablishContext extends ChromeRequestPcsc {
    /**
     * 20,000 ms, twice the shortest timeout here, even though a reply is expected at once.
     */
    private static final long msTimeoutForResponse = 20000L;  // Should respond immediately...

    public ChromeRequestPcscEstablishContext(Context context, ChromeBroadcastReceiver receiver) {
        super("SCardEstablishContext", context, receiver, msTimeoutForResponse);
    }

    /**
     * Returns null on timeout, error reply or malformed JSON, and errorCode() then gives the
     * reason. A non-null Response may still hold a failing return code.
     */
    public Response call(int dwScope) {
        try {
            // PC/SC defines its arguments to be sent to Chrome's SCard Proxy in the required order.
            // They'll ultimately be sent to Chrome as a JSON array, which will be correctly ordered
            // if we create and populate it using the same order PC/SC specifies.
            JSONArray jsonPcscArguments = new JSONArray();
            // Sent unsigned. For example, an int of -1 goes out as 4294967295.
            jsonPcscArguments.put(dwScope & 0xffffffffL);
            // The two reserved arguments are passed as JSON nulls.
            jsonPcscArguments.put(JSONObject.NULL);
            jsonPcscArguments.put(JSONObject.NULL);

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
        protected int hContext;

        public Response(JSONObject arcResponse) throws JSONException {
            super(arcResponse, ChromeRequestPcscEstablishContext.this.pcscFunction);

            // Payload element 1 is the new context handle, the value that calls such as
            // ChromeRequestPcscCancel.call take as hContext.
            hContext = jsonPayload.getInt(1);
        }

        public int context() { return hContext; }
    }
}
