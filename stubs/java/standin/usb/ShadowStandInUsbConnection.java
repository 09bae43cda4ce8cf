/*
 * Serves one app connection to the reader that is plugged in when the connection is made; the
 * constructor opens it only for that reader's device name while the reader is attached. Bulk OUT
 * packets gather until a whole CCID message has arrived, and the reader's answer then queues for
 * bulk IN reads. Slot notifications reach requestWait through queue and interrupt.
 */
package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a USB connection to the reader stand-in (UsbReaderStandIn): the transfers that
 * Reader, UsbReaderID and cyraren.Card make. Listed in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbConnection {
    private UsbReaderStandIn reader;
    private final ByteArrayOutputStream bulkOut = new ByteArrayOutputStream();
    private byte[] bulkIn = new byte[0];
    private final ArrayDeque<byte[]> interrupts = new ArrayDeque<byte[]>();
    private UsbRequest queued;
    private ByteBuffer queuedBuffer;
    /** Advanced by each release of the interface, which ends a pending requestWait. */
    private int releases;
    private boolean open;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        reader = UsbReaderStandIn.current();
        open = reader != null && reader.device.getDeviceName().equals(device.getDeviceName()) && reader.isAttached();
        if (open) {
            reader.opened(this);
        }
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return open ? reader.rawDescriptors() : null;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return open;
    }

    @Implementation
    protected synchronized boolean releaseInterface(UsbInterface intf) {
        releases++;
        notifyAll();
        return open;
    }

    @Implementation
    protected synchronized void close() {
        if (open) {
            reader.closed(this);
        }
        open = false;
        notifyAll();
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    /** Answers GET_DESCRIPTOR for string descriptors only. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (!open || requestType != 0x80 || request != 6 || (value >> 8) != 3) {
            return -1;
        }
        byte[] descriptor = reader.stringDescriptor(value & 0xFF);
        if (descriptor == null) {
            return -1;
        }
        int count = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, offset, count);
        return count;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * Out: collects a message, possibly over several packets, and has the reader answer it. In:
     * hands the answer over in pieces of at most the length asked; -1 when there is none.
     */
    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (!open || !reader.isAttached()) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            bulkOut.write(buffer, offset, length);
            byte[] message = bulkOut.toByteArray();
            if (message.length >= 10 && message.length >= 10 + littleEndian(message, 1)) {
                bulkOut.reset();
                byte[] answer = reader.exchange(message);
                bulkIn = concat(bulkIn, answer);
            }
            return length;
        }
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            byte[] notification = interrupts.poll();
            if (notification == null) {
                return -1;
            }
            System.arraycopy(notification, 0, buffer, offset, notification.length);
            return notification.length;
        }
        // Reads never block: with no answer waiting this returns -1 at once and ignores the
        // timeout, whereas UsbDeviceConnection.bulkTransfer waits up to the timeout for data.
        if (bulkIn.length == 0) {
            return -1;
        }
        int count = Math.min(length, bulkIn.length);
        System.arraycopy(bulkIn, 0, buffer, offset, count);
        bulkIn = Arrays.copyOfRange(bulkIn, count, bulkIn.length);
        return count;
    }

    /** Waits for the interrupt endpoint's queued request; null once the interface is released or the device is gone. */
    @Implementation
    protected synchronized UsbRequest requestWait() {
        int release = releases;
        while (open && reader.isAttached() && release == releases) {
            if (queued != null && !interrupts.isEmpty()) {
                UsbRequest request = queued;
                queuedBuffer.put(interrupts.poll());
                queued = null;
                return request;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    synchronized void queue(UsbRequest request, ByteBuffer buffer) {
        queued = request;
        queuedBuffer = buffer;
    }

    synchronized void interrupt(byte[] notification) {
        interrupts.add(notification);
        notifyAll();
    }

    synchronized void deviceGone() {
        notifyAll();
    }

    private static int littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
