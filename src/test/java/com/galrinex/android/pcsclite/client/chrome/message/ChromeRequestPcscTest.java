/*
 * Tests ChromeRequestPcsc's request and reply matching without a real Chrome side. reply puts
 * intents shaped like Chrome responses straight into receiver.receivedMessages, keyed by
 * request_id, and nextId reads ChromeRequestPcsc.lastID, which the tests treat as the id the next
 * call will use. A reply must therefore be queued with that id before the call is made, and
 * replies for other ids must stay in the queue.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscGetStatusChange;
import com.galrinex.android.pcsclite.client.chrome.message.pcsc.ChromeRequestPcscListReaders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChromeRequestPcscTest {
    Application app;
    ChromeBroadcastReceiver receiver;

    @Before
    public void register() {
        app = RuntimeEnvironment.getApplication();
        receiver = new ChromeBroadcastReceiver();
        // Each test gets a fresh receiver registered with the application.
        receiver.register(app);
    }

    /** Queues a reply from Chrome: the payload, or an error when payload is null. */
    private void reply(int requestId, JSONArray payload) throws JSONException {
        // Chrome's reply shape: a request_id with either a payload array or an error string,
        // wrapped in a pcsc_lite_function_call::response message.
        JSONObject data = new JSONObject().put("request_id", requestId);
        if (payload == null) {
            data.put("error", "failed");
        } else {
            data.put("payload", payload);
        }
        Intent intent = new Intent("org.chromium.arc.CHROME_MESSAGE_RECEIVED");
        intent.putExtra("org.chromium.arc.Request", new JSONObject().put("type", "pcsc_lite_function_call::response").put("data", data).toString());
        // The queue is filled under the receiver's lock, the same lock held here while other
        // threads may read it.
        synchronized (receiver) {
            receiver.receivedMessages.add(intent);
        }
    }

    private static int nextId() {
        // Read before the call object is created, so it matches the id that call's request will
        // carry.
        return ChromeRequestPcsc.lastID;
    }

    @Test
    public void replyForAnotherRequestStaysQueued() throws JSONException {
        int id = nextId();
        // A reply for an id no call uses; it must stay queued.
        reply(id + 7, new JSONArray().put(0));
        // Payload item 0 is the result code 0, and item 1 is the list of reader names.
        reply(id, new JSONArray().put(0).put(new JSONArray().put("A").put("BC")));
        ChromeRequestPcscListReaders call = new ChromeRequestPcscListReaders(app, receiver);
        ChromeRequestPcscListReaders.Response response = call.call(1);
        assertEquals(0, call.errorCode());
        // The names become a multi-string: 'A' NUL 'B' 'C' NUL plus a final NUL, 6 bytes in all.
        assertArrayEquals(new byte[] {'A', 0, 'B', 'C', 0, 0}, response.mszReaders());
        assertEquals(6, response.spaceNeeded());
        // Only the matching reply was taken; the one for id + 7 is still queued.
        assertEquals(1, receiver.receivedMessages.size());
    }

    @Test
    public void errorReplyGivesUnknownError() throws JSONException {
        reply(nextId(), null);
        ChromeRequestPcscListReaders call = new ChromeRequestPcscListReaders(app, receiver);
        assertNull(call.call(1));
        // An error reply gives no response and the code 0x80100014.
        assertEquals(0x80100014, call.errorCode());
    }

    @Test
    public void unansweredCallTimesOut() throws JSONException {
        // With no reply queued, the call waits out its 200 timeout and fails with the same code as
        // an error reply.
        ChromeRequestPcsc call = new ChromeRequestPcsc("SCardCancel", app, receiver, 200);
        assertNull(call.callWithPcscParameters(new JSONArray()));
        assertEquals(0x80100014, call.errorCode());
    }

    @Test
    public void disabledReceiverGivesNoService() throws JSONException {
        reply(nextId(), new JSONArray().put(0));
        // Once the receiver is disabled, even a matching queued reply is not used, and the call
        // reports 0x8010001E instead.
        receiver.setAsDisabled();
        ChromeRequestPcsc call = new ChromeRequestPcsc("SCardCancel", app, receiver, 200);
        assertNull(call.callWithPcscParameters(new JSONArray()));
        assertEquals(0x8010001E, call.errorCode());
    }

    @Test
    public void statusChangeResultsUpdateTheMatchingReaders() throws JSONException {
        // The result names only reader B, with event state 0x22 and the ATR 3B 00.
        JSONArray states = new JSONArray().put(new JSONObject().put("reader_name", "B").put("current_state", 0)
                .put("event_state", 0x22).put("atr", new JSONArray().put(0x3B).put(0)));
        reply(nextId(), new JSONArray().put(0).put(states));
        SCARD_READERSTATE a = new SCARD_READERSTATE();
        a.szReader = "A";
        a.dwEventState = 0x10;
        SCARD_READERSTATE b = new SCARD_READERSTATE();
        b.szReader = "B";
        SCARD_READERSTATE[] readers = {a, b};
        ChromeRequestPcscGetStatusChange call = new ChromeRequestPcscGetStatusChange(app, receiver);
        // Results are matched to readers by name, so A keeps its 0x10 event state while B takes
        // the new state and ATR.
        call.call(1, -1, readers).updateWithResults(readers);
        assertEquals(0x10, a.dwEventState);
        assertEquals(0x22, b.dwEventState);
        assertArrayEquals(new byte[] {0x3B, 0}, b.rgbAtr);
    }
}
