/*
 * Requests the list of reader names through the JSON PC/SC channel and converts it into the forms
 * a native caller needs. call sends the context handle plus a null second argument, then Response
 * copies the string array from payload element 1. mszReaders packs those names into one
 * null-separated, double-null-terminated UTF-8 buffer. spaceNeeded reports a character count for
 * sizing such a buffer.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscListReaders extends ChromeRequestPcsc {

    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscListReaders(final Context context,
                                        final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardListReaders", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hContext) {
        try {
            // Construct arguments for JSON PCSC.SCardListReaders.request.
            JSONArray jsonPcscArguments = new JSONArray();
            jsonPcscArguments.put(hContext & 0x00000000ffffffffl);
            // JSON null fills the reader-groups position of SCardListReaders.
            jsonPcscArguments.put(JSONObject.NULL);

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardListReaders.Response.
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

        protected String[] readers;

        public Response(JSONObject arcResponse)
                throws JSONException {

            super(arcResponse, ChromeRequestPcscListReaders.this.pcscFunction);

            // Extract string array payload.
            JSONArray jReaders = jsonPayload.getJSONArray(1);
            // An empty list gives a zero-length array, not null, so both methods below still work.
            int count = jReaders.length();
            readers = new String[count];
            for(int i=0; i<count; ++i) {
                readers[i] = jReaders.getString(i);
            }
        }

        public byte[] mszReaders() {
            // Count the number of UTF-8-encoded bytes comprising all the strings, plus one null
            // terminating byte per string, plus an extra null terminating byte aftert the last
            // string.
            int charCount = 1;
            // Each name is encoded first so the exact byte total is known before allocating; for
            // ["A","BC"] charCount is 1 + (1+1) + (2+1) = 6.
            byte[][] readerArray = new byte[readers.length][];
            for(int i=0; i<readers.length; ++i) {
                try {
                    readerArray[i] = readers[i].getBytes("UTF-8");
                    charCount += readerArray[i].length + 1;
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always available in Java, so this branch is not expected to run; if
                    // it did, that entry would stay null and be skipped below, contributing no
                    // bytes.
                    e.printStackTrace();
                }
            }

            // New arrays are zero-filled, so the separators and the final terminator need no
            // explicit writes. The example yields A 0 B C 0 0, and an empty list yields a single 0
            // byte.
            byte[] multiSz = new byte[charCount];
            int offset = 0;
            for(byte[] reader : readerArray) {
                if (reader != null) {
                    System.arraycopy(reader, 0, multiSz, offset, reader.length);
                    offset += reader.length + 1;
                }
            }

            return multiSz;
        }

        public int spaceNeeded() {
            // Starts at 1 for the final terminator and adds each name's length plus one separator.
            // It counts Java chars, so it equals the length of mszReaders only when every name
            // encodes to one byte per char.
            int space = 1;
            for(String reader : readers) {
                space += reader.length() + 1;
            }
            return space;
        }
    }
}
