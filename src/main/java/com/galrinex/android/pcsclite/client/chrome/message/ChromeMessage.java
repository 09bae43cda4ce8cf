package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *  Base of the messages exchanged with Chrome's PC/SC proxy, with the helpers they share.
 */
public class ChromeMessage {
    /**
     * Whether messages are logged; on for debuggable logging only.
     */
    public static boolean messageLoggingEnabled() {
        return false;
    }

    // Monotonic milliseconds, for time-outs.
    protected static long msTime() {
        return System.nanoTime() / 1000000;
    }

    // Bytes travel as JSON arrays of numbers from 0 to 255.
    public static byte[] jsonIntArrayToBytes(JSONArray jsonArray) throws JSONException {
        byte[] bytes = new byte[jsonArray.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) jsonArray.getInt(i);
        }
        return bytes;
    }

    public static JSONArray bytesToJSONArray(byte[] bytes) {
        JSONArray jsonArray = new JSONArray();
        if (bytes != null) {
            for (byte b : bytes) {
                jsonArray.put(b & 0xff);
            }
        }
        return jsonArray;
    }
}
