/*
 * Simulates the Bluetooth link dropping by broadcasting ACTION_ACL_DISCONNECTED. It checks that a
 * drop disconnects and detaches the reader only when it is the connected reader's link.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Test;

public class BtDisconnectTest extends BtClientTestBase {

    /**
     * Sends the broadcast for one address, then lets the host run: idle, deliver the started
     * services, and idle again so their results reach the client callbacks.
     */
    private void aclDisconnected(String address) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AndroidHost.idle();
        AndroidHost.deliverStartedServices(app);
        AndroidHost.idle();
    }

    @Test
    public void aclDisconnectedDetachesOnlyTheConnectedReader() throws Exception {
        assertEquals(0, bt.connect(READER));
        AndroidHost.idle();
        events.clear();
        // A drop of another device's link leaves state 6 and records nothing.
        aclDisconnected("00:11:22:33:44:55");
        assertEquals(6, bt.connectionState());
        assertEquals("[]", events.toString());
        aclDisconnected(READER);
        assertEquals(0, bt.connectionState());
        assertEquals("[disconnected " + READER + ", detached " + BT + "]", events.toString());
    }
}
