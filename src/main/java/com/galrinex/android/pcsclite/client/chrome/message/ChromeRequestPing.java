package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  The "ping" that looks for Chrome's PC/SC proxy, which answers with a "pong" carrying its channel.
 */
public class ChromeRequestPing extends ChromeRequest {
    public static final String TYPE_PING = "ping";

    protected ChromeBroadcastReceiver receiver;
    protected long msTimeout = 2000L;

    // Reports whether an ARC message is a ping, as Chrome sends one.
    static public boolean foundIn(JSONObject arcRequest) throws JSONException {
        return ChromeResponse.foundIn(arcRequest) && arcRequest.getString("type").equals(TYPE_PING);
    }

    public ChromeRequestPing(Context context, ChromeBroadcastReceiver receiver) {
        super(TYPE_PING, context);
        this.receiver = receiver;
    }

    public void setTimeout(long msTimeout) {
        this.msTimeout = msTimeout;
    }

    /**
     * Sends the ping and waits for a pong; returns null on time-out or when the receiver is
     * disabled.
     */
    public ChromeResponsePong call() {
        try {
            sendWithData(new JSONObject());
            long msExpireTime = msTime() + msTimeout;
            synchronized (receiver) {
                while (receiver.isStillEnabled()) {
                    for (Iterator<Intent> it = receiver.receivedMessages.iterator(); it.hasNext(); ) {
                        JSONObject arcMessage = new JSONObject(it.next().getExtras().getCharSequence("org.chromium.arc.Request").toString());
                        if (ChromeResponsePong.foundIn(arcMessage)) {
                            it.remove();
                            return new ChromeResponsePong(arcMessage);
                        }
                    }
                    long msWait = msExpireTime - msTime();
                    if (msWait <= 0)
                        break;
                    receiver.wait(msWait);
                }
            }
        } catch (JSONException e) {
            Log.e("galriNex", "ChromeRequestPing::call " + e.getMessage());
        } catch (InterruptedException e) {
            Log.w("galriNex", "ChromeRequestPing::call interrupted");
        }
        return null;
    }
}
