package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Implements the Pong message exchanged with Chrome's PC/SC proxy, identified by a channel ID.
 */
public class ChromeResponsePong extends ChromeResponse {
    public static final String TYPE_PONG = "pong";
    public static final String CHANNEL_ID = "channel_id";

    protected long channelID;

    // Reports whether an ARC request sent to this library contains a Pong message.
    static public boolean foundIn(JSONObject arcRequest) throws JSONException {
        // A Pong needs the pong type and a channel_id inside data. The base checks run first.
        if (ChromeResponse.foundIn(arcRequest))
            if (arcRequest.getString("type").equals(TYPE_PONG))
                return arcRequest.getJSONObject("data").has(CHANNEL_ID);

        return false;
    }

    public ChromeResponsePong(JSONObject arcRequest) throws JSONException {
        super(arcRequest);

        // Throws JSONException if channel_id is missing or not a number.
        channelID = jsonData.getLong(CHANNEL_ID);
    }

    // Create a Pong to be sent to Chrome.
    public ChromeResponsePong(long channelID) throws JSONException {
        super(null);

        this.channelID = channelID;
    }

    /**
     * Sent with type "pong", which sendWithData never logs.
     */
    public void send(Context context) throws JSONException {
        ChromeRequest pong = new ChromeRequest(TYPE_PONG, context);

        // Create and populate the parameters object defined by this response.
        JSONObject jsonData = new JSONObject();
        jsonData.put(CHANNEL_ID, channelID);

        pong.sendWithData(jsonData);
    }

    public boolean hasChannelID(long chID) { return channelID == chID; }

    public long channel() { return channelID; }

    public String toString() {
        return String.format("[%s][%s=%d]", TYPE_PONG, CHANNEL_ID, channelID);
    }
};
