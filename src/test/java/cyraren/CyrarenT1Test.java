/*
 * Tests the T=1 block exchange in t1_ApduTransmit, the check bytes in Javacrc and ATR parsing in
 * Catr. The T=1 tests use ScriptedCard, a Card whose _trans answers from a queue of blocks and
 * records every block sent. This lets each test check both the blocks written and how the answers
 * were joined. t1_ApduTransmit keeps static state, the IFSC and record_send_time, that carries
 * over between calls and tests.
 */
package cyraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyrarenT1Test {

    /** A Card whose exchange answers queued T=1 blocks and records what it is sent. */
    static class ScriptedCard extends Card {
        final List<byte[]> sent = new ArrayList<byte[]>();
        final Deque<byte[]> answers = new ArrayDeque<byte[]>();

        ScriptedCard() {
            super(null, null);
        }

        @Override
        public synchronized int _trans(byte[] sendData, int sendLen, byte[] out, int[] outLen, int flag) {
            // Only sendLen bytes are kept, so each record is exactly the block sent. The method
            // always returns 0, so the outcome depends only on block content.
            sent.add(Arrays.copyOf(sendData, sendLen));
            byte[] answer = answers.poll();
            System.arraycopy(answer, 0, out, 0, answer.length);
            outLen[0] = answer.length;
            return 0;
        }

        void answer(int pcb, byte... inf) {
            // NAD 0, PCB, LEN and the information field, with the last byte left for the LRC that
            // csum_lrc_compute computes over the bytes before it. For answer(0x20, 'A') the block
            // is 00 20 01 41 60.
            byte[] block = new byte[inf.length + 4];
            block[1] = (byte) pcb;
            block[2] = (byte) inf.length;
            System.arraycopy(inf, 0, block, 3, inf.length);
            Javacrc.csum_lrc_compute(block, block.length - 1, block, block.length - 1);
            answers.add(block);
        }
    }

    @Test
    public void blocksAreChainedBothWays() {
        ScriptedCard card = new ScriptedCard();
        // The terminal's next N(S) depends on record_send_time, which earlier exchanges leave
        // behind. It is therefore read first and shifted to the I-block bit 0x40.
        int ns = (t1_ApduTransmit.record_send_time % 2) << 6;
        card.answer(0xE1, (byte) 0x20);                    // IFS response
        // The R-block's N(R) must name the block after the terminal's first I-block, so 0x10 is
        // set exactly when that block's N(S) is 0.
        card.answer(0x80 | (ns == 0 ? 0x10 : 0));         // R-block: send the next block
        card.answer(0x20, (byte) 'A');                     // I(0), more to come
        card.answer(0x40, (byte) 'B', (byte) 0x90, (byte) 0); // I(1), the last
        byte[] received = new byte[4096];
        int[] length = new int[1];
        // A 40-byte command with the IFS request on. The test expects an S(IFS request) first,
        // then chained blocks of 32 and 8 bytes, then an R-block to fetch the card's second block.
        assertEquals(0, t1_ApduTransmit.transT1(card, new byte[40], 40, received, length, 0, true));
        assertArrayEquals(new byte[] {'A', 'B', (byte) 0x90, 0}, Arrays.copyOf(received, length[0]));
        byte[][] blocks = card.sent.toArray(new byte[0][]);
        // PCB 0xC1 asks for IFSD 0x20 (32); its LRC is 0xC1 ^ 0x01 ^ 0x20 = 0xE0.
        assertArrayEquals(new byte[] {0, (byte) 0xC1, 1, 0x20, (byte) 0xE0}, blocks[0]);
        assertEquals(ns | 0x20, blocks[1][1]);             // chained, ifsd bytes
        assertEquals(32, blocks[1][2]);
        // ns ^ 0x40 flips N(S), so the second block carries the next sequence number.
        assertEquals(ns ^ 0x40, blocks[2][1]);             // the rest, next sequence number
        assertEquals(8, blocks[2][2]);
        assertEquals((byte) 0x90, blocks[3][1]);           // R-block asking for I(1)
        byte[] block = blocks[1];
        // The XOR over a whole block, including its LRC, is 0 when the check byte is right.
        byte lrc = 0;
        for (byte b : block) {
            lrc ^= b;
        }
        assertEquals(0, lrc);
    }

    @Test
    public void largeCardIfscAndProtocolErrors() {
        ScriptedCard card = new ScriptedCard();
        card.answer(0x00, (byte) 0x90, (byte) 0);
        byte[] received = new byte[4096];
        int[] length = new int[1];
        // setIFSC changes static state, so the finally block restores 0x20 for the other tests.
        t1_ApduTransmit.setIFSC(254);
        try {
            // With IFSC 254 the 200-byte command fits one block, and the false last argument skips
            // the IFS request, so the one queued answer is the card's reply.
            assertEquals(0, t1_ApduTransmit.transT1(card, new byte[200], 200, received, length, 0, false));
        } finally {
            t1_ApduTransmit.setIFSC(0x20);
        }
        assertEquals((byte) 200, card.sent.get(0)[2]);     // one block of 200 bytes
        card.answer(0x80);                                 // an R-block where the IFS response belongs
        // With the IFS request on, the card answers with an R-block where the IFS response
        // belongs, which must give a non-zero result.
        assertNotEquals(0, t1_ApduTransmit.transT1(card, new byte[5], 5, received, length, 0, true));
    }

    @Test
    public void checkBytes() {
        byte[] rc = new byte[2];
        // The LRC is the XOR of the bytes: 1 ^ 2 ^ 4 = 7.
        Javacrc.csum_lrc_compute(new byte[] {1, 2, 4}, 3, rc, 0);
        assertEquals(7, rc[0]);
        // The CRC fills two bytes, hence the return of 2; for the ASCII digits "123456789" the
        // bytes are 6F 91.
        assertEquals(2, Javacrc.csum_crc_compute("123456789".getBytes(StandardCharsets.US_ASCII), 9, rc, 0));
        assertArrayEquals(new byte[] {0x6F, (byte) 0x91}, rc);
        // With no input the CRC keeps its starting value, FF FF.
        Javacrc.csum_crc_compute(new byte[0], 0, rc, 0);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, rc);
    }

    @Test
    public void atrAnalysisAndPpsParameters() {
        atr t1 = new atr();
        // T0 0x8A announces TD1 and 10 historical bytes. TD1 0x81 announces TD2 with T=1, and TD2
        // 0x31 brings TA3 0xFE (IFSC 254) and TB3 0x45. Then come the history and the TCK 0xA2.
        byte[] bytes = {0x3B, (byte) 0x8A, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 'g', 'a', 'l', 'r', 'i', 'N', 'e', 'x', 1, 0, (byte) 0xA2};
        assertEquals(0, Catr.analysis_atr(bytes, bytes.length, t1));
        assertEquals(1, Catr.getProtocol(t1));
        assertEquals(254, Catr.getIfsc(t1));
        assertEquals("galriNex", new String(Catr.getHistory(t1), 0, 8, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] {(byte) 0xA2}, Catr.getXrc(t1));
        assertArrayEquals(new byte[] {0x11, 0x10, 0, 0x45, 0, (byte) 0xFE, 0}, Catr.getPpsParam(t1));

        atr t0 = new atr();
        // T0 0x10 brings only TA1, with no history and no TCK, so getXrc is null and the IFSC
        // keeps its default of 32.
        byte[] slow = {0x3B, 0x10, 0x10};
        assertEquals(0, Catr.analysis_atr(slow, slow.length, t0));
        assertNull(Catr.getXrc(t0));
        assertEquals(32, Catr.getIfsc(t0));
        // Of the default 0x11 and TA1, the one with the lower Di/Fi is taken: TA1 0x10 (Di index 0).
        assertArrayEquals(new byte[] {0x10, 0, 0, 0x0A, 0}, Catr.getPpsParam(t0));
        // T0 0xF0 announces TA1 through TD1, but only one byte follows, so parsing fails with -1.
        assertEquals(-1, Catr.analysis_atr(new byte[] {0x3B, (byte) 0xF0, 1}, 3, new atr()));
        assertEquals(-1, Catr.analysis_atr(new byte[] {0x3B, 0x70, 1}, 3, new atr())); // TA1 TB1 TC1 announced, one there
        // TA1 0x06: Di index 6 is 32, faster than the default, so the default stays.
        assertEquals(0, Catr.analysis_atr(new byte[] {0x3B, 0x10, 0x06}, 3, t0));
        assertEquals(0x11, Catr.getPpsParam(t0)[0]);
        // TA2 0x81 (specific mode, T=1) is no IFSC; TA3 after TD2 naming T=1 is.
        byte[] specific = {0x3B, (byte) 0x90, 0x11, (byte) 0x91, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0};
        assertEquals(0, Catr.analysis_atr(specific, specific.length, t1));
        assertEquals(254, Catr.getIfsc(t1));
    }
}
