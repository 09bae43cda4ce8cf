/*
 * Forwards a PC/SC SCardGetStatusChange call as a JSON message and turns the reply into per-reader
 * event states. call flattens the context handle, the timeout and each reader's name and current
 * state into a JSON argument array. It hands that array to the inherited callWithPcscParameters
 * and wraps a non-null reply in the inner Response, which rejects non-zero result codes and parses
 * the returned reader list. A caller then uses updateWithResults to copy event states and ATRs
 * back into its own SCARD_READERSTATE array, matched by reader name.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscGetStatusChange extends ChromeRequestPcsc {

    private static final long msTimeoutForResponse = Long.MAX_VALUE;  // No limit on waiting for the response.

    public ChromeRequestPcscGetStatusChange(final Context context,
                                            final ChromeBroadcastReceiver chromeBroadcastReceiver) {
        super("SCardGetStatusChange", context, chromeBroadcastReceiver, msTimeoutForResponse);
    }

    public Response call(final int hContext,
                         final int dwTimeout,
                         final SCARD_READERSTATE[] readerstates) {
        try {
            JSONArray jsonPcscArguments = new JSONArray();
            // Masking widens the int to a long holding its unsigned 32-bit value, so a handle of
            // -1 is sent as 4294967295 rather than as a negative number; the timeout and each
            // current state below are sent the same way.
            jsonPcscArguments.put(hContext & 0x00000000ffffffffl);
            jsonPcscArguments.put(dwTimeout & 0x00000000ffffffffl);

            // Construct a JSON version of the JNA reader state argument.
            JSONArray jsonReaderStates = new JSONArray();
            // Only the name and the current state go out, so any event state or ATR already in the
            // caller's array is not sent. An empty array sends an empty list.
            for(SCARD_READERSTATE rs : readerstates) {
                JSONObject jsonReaderState = new JSONObject();
                jsonReaderState.put("reader_name", rs.szReader);
                jsonReaderState.put("current_state", rs.dwCurrentState & 0x00000000ffffffffl);
                jsonReaderStates.put(jsonReaderState);
            }

            jsonPcscArguments.put(jsonReaderStates);

            // Message the background page and wait for a response.
            JSONObject result = callWithPcscParameters(jsonPcscArguments);

            // If the result is positive, we can wrap it in a PCSC.SCardGetStatusChange.Response.
            if (result != null) {
                // A JSONException from Response, including the one raised for a non-zero result
                // code, lands in the catch below, so the caller gets null both for a failed
                // exchange and for an error reply.
                return new Response(result);
            }

        } catch (JSONException e) {
            Log.e("galriNex", e.getMessage());
        }

        // Something went hard and fast DOWN!
        return null;
    }

    public class Response extends ChromeResponseToFunctionResult {

        /**
         * count is the number of readers in the reply, which can differ from the number sent; the
         * four arrays below are parallel and share one index.
         */
        protected int count;
        protected String[] szReader;
        protected int[] dwCurrentState;
        protected int[] dwEventState;
        protected byte[][] atr;

        public Response(JSONObject arcResponse)
                throws JSONException {
            super(arcResponse, ChromeRequestPcscGetStatusChange.this.pcscFunction);

            // Check result code.
            if (rc != 0) {
                // A non-zero PC/SC code is raised as a JSONException so that call() logs it and
                // returns null instead of a Response.
                throw new JSONException(pcscFunction + " returned error");
            }

            // Element 1 of the payload holds the reader state list. Each entry must have
            // reader_name, current_state, event_state and atr, or a getter throws and the whole
            // reply is rejected.
            JSONArray jsonReaderStates = jsonPayload.getJSONArray(1);
            count = jsonReaderStates.length();
            szReader = new String[count];
            dwCurrentState = new int[count];
            dwEventState = new int[count];
            atr = new byte[count][];

            for (int i = 0; i < jsonReaderStates.length(); i++) {
                JSONObject jsonReaderState = jsonReaderStates.getJSONObject(i);
                szReader[i] = jsonReaderState.getString("reader_name");
                dwCurrentState[i] = jsonReaderState.getInt("current_state");
                dwEventState[i] = jsonReaderState.getInt("event_state");

                JSONArray jsonATR = jsonReaderState.getJSONArray("atr");
                atr[i] = jsonIntArrayToBytes(jsonATR);
            }
        }

        /**
         * Writes dwEventState and rgbAtr into each caller entry whose szReader equals a name in
         * the reply. Entries with no match keep their old values, and if a name appears twice the
         * later entry wins. Every szReader must be non-null, and the cost is readers passed times
         * readers returned.
         */
        public void updateWithResults(final SCARD_READERSTATE[] readerstates) {
            for(SCARD_READERSTATE rs : readerstates) {
                for(int i=0; i<count; ++i) {
                    if (rs.szReader.equals(szReader[i])) {
                        rs.dwEventState = dwEventState[i];
                        rs.rgbAtr = atr[i];
                    }
                }
            }
        }

        @Override
        public String toString() {
            // Builds one bracketed group per reader with no separator between groups; for a reader
            // named R with event state 0x22 the text is ["R" CHANGED PRESENT]. Flags are listed in
            // the order they are tested, not by bit value, and bits with no test are ignored.
            String text = "";
            for(int i=0; i<count; ++i) {
                text += String.format("[\"%s\"", szReader[i]);

                if ((dwEventState[i] & 0x0002) != 0) {
                    text += " CHANGED";
                }
                if ((dwEventState[i] & 0x0020) != 0) {
                    text += " PRESENT";
                }
                if ((dwEventState[i] & 0x0010) != 0) {
                    text += " EMPTY";
                }
                if ((dwEventState[i] & 0x0001) != 0) {
                    text += " IGNORE";
                }
                if ((dwEventState[i] & 0x0004) != 0) {
                    text += " UNKNOWN";
                }
                if ((dwEventState[i] & 0x0008) != 0) {
                    text += " UNAVAILABLE";
                }
                if ((dwEventState[i] & 0x0040) != 0) {
                    text += " ATRMATCH";
                }
                if ((dwEventState[i] & 0x0080) != 0) {
                    text += " EXCLUSIVE";
                }
                if ((dwEventState[i] & 0x0100) != 0) {
                    text += " INUSE";
                }
                if ((dwEventState[i] & 0x0200) != 0) {
                    text += " MUTE";
                }
                if ((dwEventState[i] & 0x0400) != 0) {
                    text += " UNPOWERED";
                }

                text += "]";
            }
            return text;

        }
    }
}
