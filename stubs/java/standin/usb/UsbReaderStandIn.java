/*
 * Models one CCID reader. plugIn makes it the current device and adds it to the USB manager,
 * connections register through opened and closed, and each card change pushes a slot-change
 * notification to every open connection. exchange answers each complete command message under the
 * object's lock, and reply sets bStatus from the present and powered flags. Because insertion and
 * removal both clear powered, XfrBlock fails until a new IccPowerOn.
 */
package standin.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PlainCard;

/**
 * Stand-in for the galriNex 301MP USB reader (a Feitian CCID reader, vendor id 0x096E), not its
 * firmware: its descriptors, its string descriptors and its CCID messages, with the plain card
 * that can be inserted and removed. Its connections are ShadowStandInUsbConnection.
 */
public class UsbReaderStandIn {
    public static final int VENDOR_ID = 0x096E;
    public static final int PRODUCT_ID = 0x0619;
    public static final String MANUFACTURER = "Feitian Technologies";
    public static final String PRODUCT = "galriNex 301MP";
    public static final String SERIAL = "301MP0004711";
    static final int MAX_PACKET = 64;

    private static UsbReaderStandIn current;

    final UsbDevice device;
    private final PlainCard card = new PlainCard();
    private final List<ShadowStandInUsbConnection> connections = new ArrayList<ShadowStandInUsbConnection>();
    private boolean present;
    private boolean powered;
    private boolean attached = true;

    private UsbReaderStandIn() {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 11, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, MAX_PACKET, 0),
                new UsbEndpoint(0x82, 2, MAX_PACKET, 0), new UsbEndpoint(0x83, 3, 8, 16)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {ccid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, MANUFACTURER, PRODUCT,
                "1.00", new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    /** The reader that is plugged in, or null. */
    public static synchronized UsbReaderStandIn current() {
        return current;
    }

    /** Plugs the reader in, without a card and without the app's permission to use it. */
    public static synchronized UsbReaderStandIn plugIn(Context context) {
        current = new UsbReaderStandIn();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(current.device, false);
        return current;
    }

    public UsbDevice device() {
        return device;
    }

    /** Unplugs the reader: its connections fail and the system broadcasts the detachment. */
    public void unplug(Context context) {
        synchronized (UsbReaderStandIn.class) {
            current = null;
        }
        synchronized (this) {
            attached = false;
            for (ShadowStandInUsbConnection connection : connections) {
                connection.deviceGone();
            }
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void insertCard() {
        slotChanged(true);
    }

    public void removeCard() {
        slotChanged(false);
    }

    private synchronized void slotChanged(boolean inserted) {
        present = inserted;
        powered = false;
        // RDR_to_PC_NotifySlotChange: slot 0 changed, and present or not.
        byte[] notification = {0x50, (byte) (inserted ? 0x03 : 0x02)};
        for (ShadowStandInUsbConnection connection : connections) {
            connection.interrupt(notification);
        }
    }

    synchronized boolean isAttached() {
        return attached;
    }

    synchronized void opened(ShadowStandInUsbConnection connection) {
        connections.add(connection);
    }

    synchronized void closed(ShadowStandInUsbConnection connection) {
        connections.remove(connection);
    }

    /** The device, configuration, interface, CCID class and endpoint descriptors. */
    byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {18, 1, 0x00, 0x02, 0, 0, 0, 64, (byte) VENDOR_ID, (byte) (VENDOR_ID >> 8),
                (byte) PRODUCT_ID, (byte) (PRODUCT_ID >> 8), 0x00, 0x01, 1, 2, 3, 1});
        out.writeBytes(new byte[] {9, 2, 93, 0, 1, 1, 0, (byte) 0x80, 50});
        out.writeBytes(new byte[] {9, 4, 0, 0, 3, 11, 0, 0, 0});
        byte[] ccid = new byte[54];
        ccid[0] = 54;
        ccid[1] = 0x21;
        ccid[2] = 0x10;
        ccid[3] = 0x01;
        ccid[5] = 0x07;                 // 5 V, 3 V and 1.8 V
        ccid[6] = 0x03;                 // T=0 and T=1
        ccid[28] = (byte) 0xFE;         // maximum IFSD 254
        ccid[40] = (byte) 0xBA;         // automatic voltage, clock, baud rate, parameters and PPS
        ccid[42] = 0x02;                // short APDU level exchange
        ccid[44] = 0x0F;                // maximum message length 271
        ccid[45] = 0x01;
        ccid[48] = (byte) 0xFF;
        ccid[49] = (byte) 0xFF;
        out.writeBytes(ccid);
        out.writeBytes(new byte[] {7, 5, 0x01, 2, MAX_PACKET, 0, 0});
        out.writeBytes(new byte[] {7, 5, (byte) 0x82, 2, MAX_PACKET, 0, 0});
        out.writeBytes(new byte[] {7, 5, (byte) 0x83, 3, 8, 0, 16});
        return out.toByteArray();
    }

    /** String descriptor 1 manufacturer, 2 product, 3 serial number, in UTF-16LE; 0 the languages. */
    byte[] stringDescriptor(int index) {
        byte[] text;
        switch (index) {
            case 0:
                text = new byte[] {0x09, 0x04};
                break;
            case 1:
                text = MANUFACTURER.getBytes(StandardCharsets.UTF_16LE);
                break;
            case 2:
                text = PRODUCT.getBytes(StandardCharsets.UTF_16LE);
                break;
            case 3:
                text = SERIAL.getBytes(StandardCharsets.UTF_16LE);
                break;
            default:
                return null;
        }
        byte[] descriptor = new byte[text.length + 2];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 3;
        System.arraycopy(text, 0, descriptor, 2, text.length);
        return descriptor;
    }

    /** Answers one PC_to_RDR message with its RDR_to_PC message. */
    synchronized byte[] exchange(byte[] command) {
        byte[] payload = Arrays.copyOfRange(command, 10, command.length);
        switch (command[0] & 0xFF) {
            case 0x65: // GetSlotStatus
                return reply(0x81, command, 0, 0, new byte[0]);
            case 0x62: // IccPowerOn
                if (!present) {
                    return reply(0x80, command, 0x40, 0xFE, new byte[0]);
                }
                powered = true;
                return reply(0x80, command, 0, 0, card.reset());
            case 0x63: // IccPowerOff
                powered = false;
                return reply(0x81, command, 0, 0, new byte[0]);
            case 0x6F: // XfrBlock
                if (!powered) {
                    return reply(0x80, command, 0x40, 0xFE, new byte[0]);
                }
                return reply(0x80, command, 0, 0, card.transmit(payload));
            case 0x61: // SetParameters
            case 0x6C: // GetParameters
                if (!present) {
                    return reply(0x82, command, 0x40, 0xFE, new byte[0]);
                }
                // SetParameters gets the same answer as GetParameters, fixed T=1 parameters
                // whatever the command carried, whereas under the CCID specification a reader
                // applies the parameters it is sent.
                byte[] reply = reply(0x82, command, 0, 0, new byte[] {0x11, 0x10, 0, 0x45, 0, (byte) 0xFE, 0});
                reply[9] = 1; // T=1
                return reply;
            default: // Command not supported
                return reply(0x81, command, 0x40, 0x00, new byte[0]);
        }
    }

    /** bStatus carries the error bits and the slot's card state: 0 powered, 1 present, 2 absent. */
    private byte[] reply(int type, byte[] command, int error, int errorCode, byte[] payload) {
        byte[] reply = new byte[10 + payload.length];
        reply[0] = (byte) type;
        reply[1] = (byte) payload.length;
        reply[2] = (byte) (payload.length >> 8);
        reply[5] = command[5];
        reply[6] = command[6];
        reply[7] = (byte) (error | (!present ? 2 : powered ? 0 : 1));
        reply[8] = (byte) errorCode;
        System.arraycopy(payload, 0, reply, 10, payload.length);
        return reply;
    }
}
