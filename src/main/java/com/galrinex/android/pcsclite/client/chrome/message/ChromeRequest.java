package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Implements messages to be sent from this library to Chrome's PC/SC lite SCard Proxy.
 */
public class ChromeRequest extends ChromeMessage {
    /**
     * Broadcast action, target package and extra key that route a message through ARC to a Chrome
     * extension. The extension ID is set per message in sendWithData.
     */
    protected static final String ACTION_CHROME_SEND_MSG = "org.chromium.arc.SEND_CHROME_MESSAGE";
    protected static final String CHROME_ARC_PACKAGE_ID = "android";
    protected static final String EXTRA_ARC_EXTENTION_ID = "org.chromium.arc.ExtensionId";

    protected String requestType;
    protected Context context;

    public ChromeRequest(String requestType, Context context)
    {
        this.requestType = requestType;

        this.context = context;
    }

    // Assemble an ARC message containing the given data in its type/data fields and send to Chrome's PC/SC proxy.
    public void sendWithData(Object jsonData) throws JSONException {

        // Create and set up the ARC intent with data to be sent to Chrome
        Intent intent = new Intent(ACTION_CHROME_SEND_MSG);
        // Delivery is limited to receivers in the "android" package.
        intent.setPackage(CHROME_ARC_PACKAGE_ID);
        intent.putExtra(EXTRA_ARC_EXTENTION_ID, "khpfeaanjngmcnplbdlpegiifgpfgdco");

        JSONObject jsonArcRequest = new JSONObject();
        jsonArcRequest.put("type", requestType);
        jsonArcRequest.put("data", jsonData);

        if (messageLoggingEnabled() && !requestType.equals(ChromeResponsePong.TYPE_PONG)) {
            if (!requestType.equals(ChromeRequestPing.TYPE_PING))
                // Ping/pong traffic isn't logged.
                Log.d("galriNex", String.format("Sending ARC message:\n%s", jsonArcRequest.toString(3)));
        }

        // The receiving side gets the compact string form. The indented toString(3) output is only
        // for the log.
        intent.putExtra("org.chromium.arc.Request", jsonArcRequest.toString());

        // Make the ARC request
        context.sendBroadcast(intent);
    }

    @Override
    public String toString() { return String.format("[%s]", requestType); }
}
