package standin.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for a request on the reader stand-in's interrupt endpoint: queue hands the buffer to
 * the connection, whose requestWait fills it. Listed in robolectric.properties.
 */
@Implements(UsbRequest.class)
public class ShadowStandInUsbRequest {
    @RealObject
    private UsbRequest realRequest;
    private ShadowStandInUsbConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (connection == null) {
            return false;
        }
        connection.queue(realRequest, buffer);
        return true;
    }

    @Implementation
    protected void close() {
    }
}
