package com.galrinex.android.pcsclite.client.chrome.message;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Represents an ARC message containing the results of a call made to one of our PCSC services.
 */
public class ChromeResponseToFunctionResult extends ChromeResponseToFunction {
    protected String pcscFunction;
    protected JSONArray jsonPayload;
    protected int rc;

    // Reports whether an ARC request sent to this library quacks like a PC/SC function call duck.
    static public boolean foundIn(JSONObject arcRequest) throws JSONException {
        // Separates a real result from an error reply, which has a request_id but no payload.
        if (ChromeResponseToFunction.foundIn(arcRequest))
            return arcRequest.getJSONObject("data").has("payload");

        return false;
    }

    public ChromeResponseToFunctionResult(JSONObject arcRequest, String pcscFunction) throws JSONException {
        super(arcRequest);

        // Default label for toString when no function name is supplied.
        this.pcscFunction = "PC/SC function call";

        jsonPayload = jsonData.getJSONArray("payload");
        // Element 0 of the payload is the PC/SC return code. An empty or non-array payload throws
        // JSONException.
        rc = jsonPayload.getInt(0);

        // A null name skips logging, so a response parsed both in ChromeRequestPcsc and by a
        // subclass Response is logged once.
        if (pcscFunction != null) {
            this.pcscFunction = pcscFunction;

            if (messageLoggingEnabled())
                Log.d("galriNex", String.format("%s returned 0x%08x", pcscFunction, rc));
        }
    }

    // Return the PC/SC lite return code contained in the message.
    public int returnCode() { return rc; }

    public String toString() { return String.format("%s returned 0x%08x", pcscFunction, rc); }
}
