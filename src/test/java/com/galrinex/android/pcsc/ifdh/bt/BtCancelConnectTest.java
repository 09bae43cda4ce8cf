/*
 * Makes the simulated reader hold its connects, so bt.connect blocks on a worker thread. The test
 * thread then cancels it and expects connect to return 78, with the overall connection state back
 * at 0.
 */
package com.galrinex.android.pcsc.ifdh.bt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import standin.bt.BtReaderStandIn;

public class BtCancelConnectTest extends BtClientTestBase {

    @Test
    public void cancelDuringABlockedConnectGives78() throws Exception {
        BtReaderStandIn.holdConnects(true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> connect = executor.submit(() -> bt.connect(READER));
        // Cancelling starts only once the blocked connect has moved this reader's state to 1.
        while (bt.connectionStateOf(READER) != 1) {
            Thread.sleep(20);
        }
        // A cancel before the socket exists has nothing to close, so it is repeated until connect returns.
        for (int i = 0; i < 50 && !connect.isDone(); i++) {
            Thread.sleep(100);
            bt.cancelConnect();
        }
        // connect.get waits at most five seconds, about as long as the 50 cancel attempts spaced
        // 100 ms apart.
        assertEquals(78, (int) connect.get(5, TimeUnit.SECONDS));
        assertEquals(0, bt.connectionState());
        executor.shutdown();
    }
}
