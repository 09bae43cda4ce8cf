/*
 * Pairs four extra devices next to the base reader. It checks that getPairedReaders returns an
 * address-to-name map holding only the base reader and the device named "bai2ndGen 0042".
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import standin.bt.BtReaderStandIn;

public class BtPairedReadersTest extends BtClientTestBase {

    @Test
    public void onlyGalrinexReadersAreListed() {
        BtReaderStandIn.pair("00:11:22:33:44:55", "Headset", 0x0404, false);
        BtReaderStandIn.pair("00:11:22:33:44:56", "galriNex Reader speaker", 0x0404, false);
        // This device has the same class 0x518 as the listed one but is left out. The speaker,
        // whose name starts like the base reader's, is left out as well. So neither the class nor
        // that name prefix alone puts a device in the list.
        BtReaderStandIn.pair("00:11:22:33:44:57", "Keyboard", 0x518, false);
        BtReaderStandIn.pair("00:11:22:33:44:58", "bai2ndGen 0042", 0x518, false);
        Map<String, String> readers = new HashMap<String, String>();
        readers.put(READER, "galriNex Reader 3001");
        readers.put("00:11:22:33:44:58", "bai2ndGen 0042");
        assertEquals(readers, bt.getPairedReaders());
    }
}
