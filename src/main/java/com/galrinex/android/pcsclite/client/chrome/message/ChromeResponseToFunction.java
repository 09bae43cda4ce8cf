package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Wraps messages sent in response to PC/SC-lite function calls.
 */
public class ChromeResponseToFunction extends ChromeResponse {
    // Identifies Chrome's responses to PC/SC function calls.
    public static final String TYPE_RESPONSE = "pcsc_lite_function_call::response";

    protected int requestID;

    // Reports whether an ARC request sent to this library quacks like a PC/SC function call response duck,
    // though it might be missing its response payload.
    static public boolean foundIn(JSONObject arcRequest) throws JSONException {
        // Payload isn't required here, so error replies for a request ID match too.
        // ChromeResponseToFunctionResult adds the payload check.
        if (ChromeResponse.foundIn(arcRequest))
            if (arcRequest.getString("type").equals(TYPE_RESPONSE))
                return arcRequest.getJSONObject("data").has("request_id") ;

        return false;
    }

    public ChromeResponseToFunction(JSONObject arcRequest) throws JSONException {
        super(arcRequest);
        // Throws JSONException if request_id isn't an integer.
        requestID = jsonData.getInt("request_id");
    }

    public boolean hasID(int ID) { return requestID == ID; }
};
