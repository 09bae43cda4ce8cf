/*
 * Checks the USB attach flow. Plugging in only records a permission request for the device and
 * reaches no client. Granting clears that request and attaches the reader with product,
 * manufacturer and serial number. Unplugging then delivers the detach to the client.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Test;

import standin.usb.ShadowPermissionDialogUsbManager;
import standin.usb.UsbReaderStandIn;

public class UsbAttachTest extends UsbClientTestBase {

    @Test
    public void attachFollowsThePermissionAndDetachReachesTheClient() throws Exception {
        assertSame(reader.device(), ShadowPermissionDialogUsbManager.askedFor());
        assertTrue(events.isEmpty());
        grant();
        assertNull(ShadowPermissionDialogUsbManager.askedFor());
        reader.unplug(app);
        AndroidHost.idle();
        assertEquals("[attached " + USB +  " galriNex 301MP Biometric Associates, LP " + UsbReaderStandIn.SERIAL
                + ", detached " + USB + "]", events.toString());
    }
}
