/*
 * Relays PC/SC calls that arrive as broadcast JSON messages to pcscd and broadcasts the results
 * back, once install has registered the receiver on a looper thread of its own. onReceive parses
 * each message, answers a ping at once and hands each function call to the cached pool, where
 * answer and call build the reply array and send wraps it in the response broadcast. The unplugged
 * set and the waits map, keyed by context, tie unplug to SCardGetStatusChange. unplug cancels,
 * every 50 ms, each pending wait that lists the reader without the unknown bit, until none is
 * left. A wait that starts after that returns at once with the reader marked unknown and changed.
 */
package standin.chrome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Chrome OS "Smart Card Connector", not its code. It receives the app's ARC
 * messages (org.chromium.arc.SEND_CHROME_MESSAGE) and answers with
 * org.chromium.arc.CHROME_MESSAGE_RECEIVED: a ping gets a pong with the connector's channel (and
 * the connector pings the app in turn), and each PC/SC function call is made on Debian's pcscd
 * through JniPcscLite and answered with its return code and results. Each call runs on a thread
 * of its own, since a call such as SCardGetStatusChange may block. A reader unplugged from the
 * connector leaves its list and is reported unknown, as pcsc-lite reports a reader that went away.
 */
public class SmartCardConnectorStandIn extends BroadcastReceiver {
    private static final String EXTRA_REQUEST = "org.chromium.arc.Request";

    private final long channel = System.nanoTime();
    private final ExecutorService calls = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Smart Card Connector");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> unplugged = ConcurrentHashMap.newKeySet();
    private final Map<Integer, SCARD_READERSTATE[]> waits = new ConcurrentHashMap<>();
    private Context context;
    private JniPcscLite pcsc;

    /** Installs the connector: it receives the app's messages from now on. */
    public static SmartCardConnectorStandIn install(Context context) {
        SmartCardConnectorStandIn connector = new SmartCardConnectorStandIn();
        connector.context = context.getApplicationContext();
        connector.pcsc = new JniPcscLite(context);
        HandlerThread thread = new HandlerThread("Smart Card Connector receiver");
        thread.start();
        connector.context.registerReceiver(connector, new IntentFilter("org.chromium.arc.SEND_CHROME_MESSAGE"), null, new Handler(thread.getLooper()));
        return connector;
    }

    /** The reader leaves the connector; a call that waits on it returns with the change. */
    public void unplug(String reader) throws InterruptedException {
        // Only this connector's view changes: pcscd still lists and serves the reader, so other
        // pcscd clients, and calls such as SCardConnect made through here, still reach it, whereas
        // pcsc-lite drops a reader that is really unplugged.
        unplugged.add(reader);
        boolean waiting = true;
        while (waiting) {
            waiting = false;
            for (Map.Entry<Integer, SCARD_READERSTATE[]> wait : waits.entrySet()) {
                if (Arrays.stream(wait.getValue()).anyMatch(state -> state.szReader.equals(reader) && goneUnnoticed(state))) {
                    waiting = true;
                    pcsc.SCardCancel(wait.getKey());
                }
            }
            Thread.sleep(50);
        }
    }

    /** An unplugged reader whose caller does not yet know it as unknown (SCARD_STATE_UNKNOWN). */
    private boolean goneUnnoticed(SCARD_READERSTATE state) {
        return unplugged.contains(state.szReader) && (state.dwCurrentState & 0x4) == 0;
    }

    /** Marks each unplugged reader that the caller did not yet know as unknown; true if there was one. */
    private boolean wentAway(SCARD_READERSTATE[] readerStates) {
        boolean changed = false;
        for (SCARD_READERSTATE state : readerStates) {
            if (goneUnnoticed(state)) {
                state.dwEventState = 0x4 | 0x2;    // SCARD_STATE_UNKNOWN | SCARD_STATE_CHANGED
                changed = true;
            }
        }
        return changed;
    }

    public void uninstall() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context unused, Intent intent) {
        try {
            JSONObject message = new JSONObject(intent.getStringExtra(EXTRA_REQUEST));
            String type = message.getString("type");
            JSONObject data = message.getJSONObject("data");
            if (type.equals("ping")) {
                send("pong", new JSONObject().put("channel_id", channel));
                send("ping", new JSONObject());
            } else if (type.equals("pcsc_lite_function_call::request")) {
                calls.execute(() -> answer(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void send(String type, JSONObject data) throws JSONException {
        Intent reply = new Intent("org.chromium.arc.CHROME_MESSAGE_RECEIVED");
        reply.putExtra(EXTRA_REQUEST, new JSONObject().put("type", type).put("data", data).toString());
        context.sendBroadcast(reply);
    }

    private void answer(JSONObject data) {
        try {
            JSONObject reply = new JSONObject().put("request_id", data.getInt("request_id"));
            JSONObject payload = data.getJSONObject("payload");
            try {
                reply.put("payload", call(payload.getString("function_name"), payload.getJSONArray("arguments")));
            } catch (UnsupportedOperationException | JSONException e) {
                reply.put("error", e.getMessage());
            }
            send("pcsc_lite_function_call::response", reply);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static int dword(JSONArray arguments, int index) throws JSONException {
        return (int) arguments.getLong(index);
    }

    /** Makes the call on pcscd: [return code, results...]. */
    private JSONArray call(String function, JSONArray arguments) throws JSONException {
        JSONArray results = new JSONArray();
        LPDWORD first = new LPDWORD();
        LPDWORD second = new LPDWORD();
        BYTE_ARRAY bytes = new BYTE_ARRAY();
        int rv;
        switch (function) {
            case "SCardEstablishContext":
                rv = pcsc.SCardEstablishContext(dword(arguments, 0), first);
                results.put(first.dwValue & 0xffffffffL);
                break;
            case "SCardReleaseContext":
                rv = pcsc.SCardReleaseContext(dword(arguments, 0));
                break;
            case "SCardIsValidContext":
                rv = pcsc.SCardIsValidContext(dword(arguments, 0));
                break;
            case "SCardCancel":
                rv = pcsc.SCardCancel(dword(arguments, 0));
                break;
            case "SCardListReaders":
                rv = pcsc.SCardListReaders(dword(arguments, 0), bytes, null);
                JSONArray readers = new JSONArray();
                if (rv == 0) {
                    for (String reader : new String(bytes.bytes, StandardCharsets.UTF_8).split("\0")) {
                        if (!unplugged.contains(reader)) {
                            readers.put(reader);
                        }
                    }
                }
                results.put(readers);
                break;
            case "SCardGetStatusChange":
                JSONArray states = arguments.getJSONArray(2);
                SCARD_READERSTATE[] readerStates = new SCARD_READERSTATE[states.length()];
                for (int i = 0; i < readerStates.length; i++) {
                    readerStates[i] = new SCARD_READERSTATE();
                    readerStates[i].szReader = states.getJSONObject(i).getString("reader_name");
                    readerStates[i].dwCurrentState = (int) states.getJSONObject(i).getLong("current_state");
                    readerStates[i].dwEventState = readerStates[i].dwCurrentState;    // kept when the wait ends without a change
                }
                waits.put(dword(arguments, 0), readerStates);
                rv = pcsc.SCardGetStatusChange(dword(arguments, 0), wentAway(readerStates) ? 0 : dword(arguments, 1), readerStates);
                waits.remove(dword(arguments, 0));
                if (wentAway(readerStates)) {
                    rv = 0;
                }
                JSONArray changed = new JSONArray();
                for (SCARD_READERSTATE state : readerStates) {
                    changed.put(new JSONObject().put("reader_name", state.szReader).put("current_state", state.dwCurrentState)
                            .put("event_state", state.dwEventState).put("atr", ChromeMessage.bytesToJSONArray(state.rgbAtr)));
                }
                results.put(changed);
                break;
            case "SCardConnect":
                rv = pcsc.SCardConnect(dword(arguments, 0), arguments.getString(1), dword(arguments, 2), dword(arguments, 3), first, second);
                results.put(first.dwValue & 0xffffffffL).put(second.dwValue);
                break;
            case "SCardReconnect":
                rv = pcsc.SCardReconnect(dword(arguments, 0), dword(arguments, 1), dword(arguments, 2), dword(arguments, 3), first);
                results.put(first.dwValue);
                break;
            case "SCardDisconnect":
                rv = pcsc.SCardDisconnect(dword(arguments, 0), dword(arguments, 1));
                break;
            case "SCardBeginTransaction":
                rv = pcsc.SCardBeginTransaction(dword(arguments, 0));
                break;
            case "SCardEndTransaction":
                rv = pcsc.SCardEndTransaction(dword(arguments, 0), dword(arguments, 1));
                break;
            case "SCardStatus":
                BYTE_ARRAY atr = new BYTE_ARRAY();
                LPDWORD protocol = new LPDWORD();
                rv = pcsc.SCardStatus(dword(arguments, 0), bytes, null, first, protocol, atr, null);
                if (rv == 0) {
                    results.put(new String(bytes.bytes, StandardCharsets.UTF_8)).put(first.dwValue).put(protocol.dwValue)
                            .put(ChromeMessage.bytesToJSONArray(atr.bytes));
                }
                break;
            case "SCardTransmit":
                SCARD_IO_REQUEST sendPci = new SCARD_IO_REQUEST();
                SCARD_IO_REQUEST recvPci = new SCARD_IO_REQUEST();
                sendPci.dwProtocol = arguments.getJSONObject(1).getInt("protocol");
                rv = pcsc.SCardTransmitEx(dword(arguments, 0), sendPci, ChromeMessage.jsonIntArrayToBytes(arguments.getJSONArray(2)), recvPci, bytes);
                if (rv == 0) {
                    results.put(new JSONObject().put("protocol", recvPci.dwProtocol)).put(ChromeMessage.bytesToJSONArray(bytes.bytes));
                }
                break;
            case "SCardControl":
                BYTE_ARRAY command = new BYTE_ARRAY();
                command.bytes = ChromeMessage.jsonIntArrayToBytes(arguments.getJSONArray(2));
                rv = pcsc.SCardControl(dword(arguments, 0), dword(arguments, 1), command, bytes);
                if (rv == 0) {
                    results.put(ChromeMessage.bytesToJSONArray(bytes.bytes));
                }
                break;
            case "SCardGetAttrib":
                rv = pcsc.SCardGetAttrib(dword(arguments, 0), dword(arguments, 1), bytes);
                if (rv == 0) {
                    results.put(ChromeMessage.bytesToJSONArray(bytes.bytes));
                }
                break;
            case "SCardSetAttrib":
                rv = pcsc.SCardSetAttrib(dword(arguments, 0), dword(arguments, 1), ChromeMessage.jsonIntArrayToBytes(arguments.getJSONArray(2)));
                break;
            default:
                throw new UnsupportedOperationException("unknown function " + function);
        }
        JSONArray payload = new JSONArray().put(rv);
        for (int i = 0; i < results.length(); i++) {
            payload.put(results.get(i));
        }
        return payload;
    }
}
