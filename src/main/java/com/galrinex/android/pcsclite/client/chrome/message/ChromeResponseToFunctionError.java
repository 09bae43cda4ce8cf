package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  The error reply that Chrome's PC/SC proxy sends in place of a result: {request_id, error}.
 */
public class ChromeResponseToFunctionError extends ChromeResponseToFunction {
    protected String error;

    static public boolean foundIn(JSONObject arcRequest) throws JSONException {
        if (ChromeResponseToFunction.foundIn(arcRequest))
            return arcRequest.getJSONObject("data").has("error");

        return false;
    }

    public ChromeResponseToFunctionError(JSONObject arcRequest) throws JSONException {
        super(arcRequest);
        error = jsonData.getString("error");
    }

    public String error() { return error; }
}
