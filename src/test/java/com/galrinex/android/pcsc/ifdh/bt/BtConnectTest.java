/*
 * Connects to the paired reader and checks both sides of the result. The Bluetooth client reports
 * state 6 for that address and 0 for any other address. The firmware version comes from the test
 * reader. The events show the connect before pcscd's attach, with the reader's address serving as
 * the serial number.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertEquals;

import com.galrinex.android.pcsclite.start.AndroidHost;

import org.junit.Test;

import standin.bt.BtReaderStandIn;

public class BtConnectTest extends BtClientTestBase {

    @Test
    public void connectSecuresTheReaderAndAttachesItForPcsc() {
        assertEquals(0, bt.connect(READER));
        AndroidHost.idle();
        assertEquals(6, bt.connectionState());
        assertEquals(6, bt.connectionStateOf(READER));
        assertEquals(0, bt.connectionStateOf("00:1B:DC:0F:30:02"));
        assertEquals(BtReaderStandIn.FIRMWARE_VERSION, bt.readerVersion());
        assertEquals("[connected " + READER + ", attached " + BT + " galriNex 3000MP " + READER + "]", events.toString());
    }
}
