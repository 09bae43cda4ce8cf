/*
 * While one reader is connected, a connect to a second address returns 66 and the overall state
 * stays 6.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BtSecondReaderTest extends BtClientTestBase {

    @Test
    public void connectToAnotherReaderWhileOneIsAttachedGives66() {
        assertEquals(0, bt.connect(READER));
        assertEquals(66, bt.connect("00:1B:DC:0F:30:02"));
        assertEquals(6, bt.connectionState());
    }
}
