package standin.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.PlainCard;

/**
 * Stand-in for the galriNex 3000MP Bluetooth reader, not its firmware: it answers CCID messages
 * (GetSlotStatus, IccPowerOn, IccPowerOff, XfrBlock and an Escape that reports its firmware
 * version) on the RFCOMM socket that the app connects, with the plain card inserted.
 */
public class BtReaderStandIn {
    /** Firmware version 3.1.2, as the Escape reports it. */
    public static final int FIRMWARE_VERSION = 0x030102;

    private static final Map<String, BtReaderStandIn> readers = new HashMap<String, BtReaderStandIn>();
    private static boolean holdConnects;

    private final PlainCard card = new PlainCard();
    private boolean powered;

    /** Pairs a device with the adapter as a phone would; a reader answers its connections. */
    public static BluetoothDevice pair(String address, String name, int deviceClass, boolean reader) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        if (reader) {
            synchronized (readers) {
                readers.put(address, new BtReaderStandIn());
            }
        }
        return device;
    }

    /** While held, connection attempts wait (as an out-of-range reader's would) until cancelled. */
    public static void holdConnects(boolean hold) {
        synchronized (readers) {
            holdConnects = hold;
        }
    }

    /** The reader at this address answers the socket; with no reader there, connect fails. */
    static void answer(String address, BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        BtReaderStandIn reader;
        synchronized (readers) {
            if (holdConnects) {
                shadow.blockConnect();
                return;
            }
            reader = readers.get(address);
        }
        if (reader == null) {
            socket.close();
            return;
        }
        Thread thread = new Thread(() -> reader.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()), "galriNex 3000MP");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(InputStream fromApp, OutputStream toApp) {
        try {
            DataInputStream in = new DataInputStream(fromApp);
            for (;;) {
                byte[] header = new byte[10];
                in.readFully(header);
                byte[] payload = new byte[(header[1] & 0xFF) | (header[2] & 0xFF) << 8];
                in.readFully(payload);
                toApp.write(exchange(header, payload));
                toApp.flush();
            }
        } catch (IOException e) {
            // The app closed the connection.
        }
    }

    private synchronized byte[] exchange(byte[] header, byte[] payload) {
        switch (header[0] & 0xFF) {
            case 0x62: // IccPowerOn
                powered = true;
                return reply(0x80, header, card.reset());
            case 0x63: // IccPowerOff
                powered = false;
                return reply(0x81, header, new byte[0]);
            case 0x6F: // XfrBlock
                return powered ? reply(0x80, header, card.transmit(payload)) : error(0x80, header);
            case 0x6B: // Escape: 01 asks for the firmware version
                if (payload.length == 1 && payload[0] == 0x01) {
                    return reply(0x83, header, new byte[] {(byte) (FIRMWARE_VERSION >> 24), (byte) (FIRMWARE_VERSION >> 16),
                            (byte) (FIRMWARE_VERSION >> 8), (byte) FIRMWARE_VERSION});
                }
                return error(0x83, header);
            case 0x65: // GetSlotStatus
                return reply(0x81, header, new byte[0]);
            default:
                return error(0x81, header);
        }
    }

    /** bStatus: the card is present, powered or not. */
    private byte[] reply(int type, byte[] header, byte[] payload) {
        byte[] reply = new byte[10 + payload.length];
        reply[0] = (byte) type;
        reply[1] = (byte) payload.length;
        reply[2] = (byte) (payload.length >> 8);
        reply[6] = header[6];
        reply[7] = (byte) (powered ? 0 : 1);
        System.arraycopy(payload, 0, reply, 10, payload.length);
        return reply;
    }

    private byte[] error(int type, byte[] header) {
        byte[] reply = reply(type, header, new byte[0]);
        reply[7] |= 0x40;
        return reply;
    }
}
