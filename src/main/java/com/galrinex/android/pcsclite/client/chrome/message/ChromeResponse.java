package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Base of the ARC messages that Chrome's PC/SC proxy sends to this library: a type and a data object.
 */
public class ChromeResponse extends ChromeMessage {
    protected JSONObject jsonData;

    // Reports whether an ARC message has a type and a data object.
    static public boolean foundIn(JSONObject arcRequest) throws JSONException {
        return arcRequest.has("type") && arcRequest.optJSONObject("data") != null;
    }

    // A null message makes a response to be filled by its subclass.
    public ChromeResponse(JSONObject arcRequest) throws JSONException {
        if (arcRequest != null)
            jsonData = arcRequest.getJSONObject("data");
    }
}
