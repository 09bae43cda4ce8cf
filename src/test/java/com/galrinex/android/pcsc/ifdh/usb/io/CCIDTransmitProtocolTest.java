/*
 * Tests the three CCID transmit protocols: the APDU level, the T=0 TPDU and the T=1 TPDU. Each
 * test runs one against a scripted Reader that replays queued answer messages and records every
 * command message it is sent. A test queues answers, builds a protocol object from an AtrParse and
 * a class descriptor made by the CCIDMessagesTest helpers, then checks the payloads and header
 * bytes sent and the response length. Building a protocol object already exchanges messages
 * (SetParameters and PPS, or the T=1 IFS request), so the answers for those must be queued before
 * the constructor runs.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import static com.galrinex.android.pcsc.ifdh.usb.io.CCIDMessagesTest.ccidDescriptor;
import static com.galrinex.android.pcsc.ifdh.usb.io.CCIDMessagesTest.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CCIDTransmitProtocolTest {
    /**
     * TS 0x3B and a T0 of 0x00, so the ATR has no interface or historical bytes and no TCK.
     */
    static final byte[] ATR_T0 = {0x3B, 0x00};
    /**
     * T0 0x80 announces only TD1, TD1 0x01 selects T=1 with nothing after it, and the last byte is
     * the TCK: 0x80 ^ 0x01 = 0x81.
     */
    static final byte[] ATR_T1 = {0x3B, (byte) 0x80, 0x01, (byte) 0x81}; // IFSC 32
    /** Parameters set by the reader (0x02) and full negotiation (0x40). */
    static final int AUTOMATIC = 0x42;

    /** A reader whose answers are queued in advance; it records what it is sent. */
    static class Reader implements CCIDSendReceiveInterface {
        /**
         * Packets are cloned so that a buffer the protocol later reuses cannot change what was
         * recorded.
         */
        final List<byte[]> sent = new ArrayList<byte[]>();
        /**
         * Answers are handed out in the order they were queued; once the queue is empty,
         * receiveCCID returns null.
         */
        final Deque<byte[]> answers = new ArrayDeque<byte[]>();

        Reader answer(byte[]... messages) {
            answers.addAll(Arrays.asList(messages));
            return this;
        }

        @Override
        public boolean sendCCID(byte[] packet) {
            sent.add(packet.clone());
            return true;
        }

        @Override
        public boolean sendCCID(byte[] buffer, int length) {
            // Only the first length bytes are recorded, so a larger working buffer does not leak
            // into the record.
            return sendCCID(Arrays.copyOf(buffer, length));
        }

        @Override
        public byte[] receiveCCID() {
            return answers.poll();
        }

        byte[] payload(int index) {
            // Skips the 10-byte CCID message header and leaves only the data the command carried.
            return Arrays.copyOfRange(sent.get(index), 10, sent.get(index).length);
        }
    }

    /**
     * Builds a data block answer of type 0x80; chain goes in the chain parameter the protocol
     * reads to decide whether more answer data follows.
     */
    static byte[] data(int chain, byte... payload) {
        return message(0x80, 0, 0, chain, payload);
    }

    /**
     * Truncates each int to a byte, so tests can write values such as 0xA4 without casts.
     */
    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static CCIDClassDescriptor descriptor(int features, int exchange, int maxMessage) throws IOException {
        return new CCIDClassDescriptor(ccidDescriptor(features, exchange, maxMessage), false);
    }

    @Test
    public void shortApduWaitsOutTimeExtensions() throws IOException {
        // The first answer carries a time extension, and the data block with 90 00 comes after it;
        // a single sent message shows the protocol waited for the second answer rather than
        // resending.
        Reader reader = new Reader().answer(message(0x80, 0x80, 1, 0), data(0, (byte) 0x90, (byte) 0));
        CCIDTransmitProtocolAPDU apdu = new CCIDTransmitProtocolAPDU(reader, new AtrParse(ATR_T0), descriptor(AUTOMATIC, 0x02, 271));
        // 258 bytes holds the largest short answer: 256 data bytes plus the two status bytes.
        byte[] rx = new byte[258];
        int[] length = new int[1];
        assertTrue(apdu.transmitApdu(bytes(0, 0xA4, 0, 0), length, rx));
        assertEquals(2, length[0]);
        assertEquals(1, reader.sent.size());
        assertArrayEquals(bytes(0, 0xA4, 0, 0), reader.payload(0));

        // A 3-byte answer does not fit the 2-byte buffer below, so transmitApdu returns false.
        reader.answer(data(0, new byte[3]));
        assertFalse(apdu.transmitApdu(bytes(0, 0xB0, 0, 0, 3), length, new byte[2]));
    }

    @Test
    public void extendedApduGoesInChunksOfTheMessageSize() throws IOException {
        // The two chain 0x10 answers acknowledge the first two chunks; the 10-byte answer fills a
        // whole chunk, so the protocol asks for more and gets 90 00, giving 10 + 2 = 12 bytes.
        Reader reader = new Reader().answer(data(0x10), data(0x10), data(0, new byte[10]), data(0, (byte) 0x90, (byte) 0));
        CCIDTransmitProtocolAPDU apdu = new CCIDTransmitProtocolAPDU(reader, new AtrParse(ATR_T0), descriptor(AUTOMATIC, 0x04, 20));
        // 25 bytes form an extended case 3 command: the header, a zero byte, the two-byte Lc
        // 0x0012 = 18 and 18 data bytes (4 + 1 + 2 + 18).
        byte[] command = new byte[25];
        command[1] = (byte) 0xD6;
        command[6] = 18;
        byte[] rx = new byte[64];
        int[] length = new int[1];
        assertTrue(apdu.transmitApdu(command, length, rx));
        int[] sizes = new int[reader.sent.size()];
        int[] steps = new int[reader.sent.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = reader.payload(i).length;
            // Byte 8 of the header is the low byte of the level parameter, which marks each
            // chunk's place in the exchange.
            steps[i] = reader.sent.get(i)[8];
        }
        // 10-byte chunks (20 less the header): BEGINS, CONTINUES, ENDS, then RX_MORE for a full answer.
        assertArrayEquals(new int[] {10, 10, 5, 0}, sizes);
        assertArrayEquals(new int[] {0x01, 0x03, 0x02, 0x10}, steps);
        assertEquals(12, length[0]);
    }

    @Test
    public void constructionSetsParametersAndPps() throws IOException {
        // The reader takes its baud rate from the host (0x20): SetParameters, then PPS for TA1 96.
        Reader reader = new Reader().answer(message(0x82, 0, 0, 0, new byte[5]), data(0, bytes(0xFF, 0x10, 0x96, 0x79)));
        // T0 0x10 announces only TA1, here 0x96, which the PPS must carry.
        new CCIDTransmitProtocolAPDU(reader, new AtrParse(bytes(0x3B, 0x10, 0x96)), descriptor(0x20, 0x02, 271));
        assertEquals(0x61, reader.sent.get(0)[0]);
        // PPSS 0xFF, PPS0 0x10 (PPS1 present, T=0), PPS1 0x96 and PCK 0xFF ^ 0x10 ^ 0x96 = 0x79;
        // the queued answer echoes it, so the constructor accepts it.
        assertArrayEquals(bytes(0xFF, 0x10, 0x96, 0x79), reader.payload(1));

        try {
            // A Parameters answer with a failed status must make the constructor throw
            // IOException.
            new CCIDTransmitProtocolAPDU(new Reader().answer(message(0x82, 0x40, 7, 0)), new AtrParse(ATR_T0), descriptor(0, 0x02, 271));
            fail("a refused SetParameters was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void t0LeavesLeOffACase4Command() throws IOException {
        // The card answers 61 10, and that answer is what transmitApdu is expected to succeed
        // with.
        Reader reader = new Reader().answer(data(0, (byte) 0x61, (byte) 0x10));
        CCIDTransmitProtocolTPDU_T0 t0 = new CCIDTransmitProtocolTPDU_T0(reader, new AtrParse(ATR_T0), descriptor(AUTOMATIC, 0x01, 271));
        int[] length = new int[1];
        assertTrue(t0.transmitApdu(bytes(0, 0xA4, 4, 0, 2, 0x3F, 0, 0), length, new byte[2]));
        // Under T=0 the command goes out without its trailing Le byte, as if it were case 3.
        assertArrayEquals(bytes(0, 0xA4, 4, 0, 2, 0x3F, 0), reader.payload(0));
    }

    /** A T=1 block from the card, NAD 0, with its LRC, in a data block. */
    static byte[] block(int pcb, byte... inf) {
        // Four bytes more than the INF field: NAD, PCB and LEN before it and the LRC after it; NAD
        // stays 0.
        byte[] block = new byte[inf.length + 4];
        block[1] = (byte) pcb;
        block[2] = (byte) inf.length;
        System.arraycopy(inf, 0, block, 3, inf.length);
        // The LRC is the XOR of every earlier byte; for block(0xC1, 0xFE) it is 0xC1 ^ 0x01 ^ 0xFE
        // = 0x3E, which matches the request checked in t1.
        for (int i = 0; i < block.length - 1; i++) {
            block[block.length - 1] ^= block[i];
        }
        return data(0, block);
    }

    private static CCIDTransmitProtocolTPDU_T1 t1(Reader reader) throws IOException {
        // The constructor sends the IFS request, so the card's IFS response (PCB 0xE1) must be
        // queued before it runs.
        reader.answer(block(0xE1, (byte) 0xFE));
        CCIDTransmitProtocolTPDU_T1 t1 = new CCIDTransmitProtocolTPDU_T1(reader, new AtrParse(ATR_T1), descriptor(AUTOMATIC, 0x01, 271));
        // The IFS request for the reader's IFSD 254.
        assertArrayEquals(bytes(0, 0xC1, 1, 0xFE, 0x3E), reader.payload(0));
        return t1;
    }

    @Test
    public void t1ChainsBothWaysAndAnswersSBlocks() throws IOException {
        Reader reader = new Reader();
        CCIDTransmitProtocolTPDU_T1 t1 = t1(reader);
        // The answers are an R-block acknowledging the first chained I-block, a WTX request for 5,
        // then the answer in two chained I-blocks ('A' with the more-data bit, then 'B' 90 00).
        reader.answer(block(0x90), block(0xC3, (byte) 5), block(0x20, (byte) 'A'), block(0x40, (byte) 'B', (byte) 0x90, (byte) 0));
        byte[] rx = new byte[16];
        int[] length = new int[1];
        assertTrue(t1.transmitApdu(new byte[40], length, rx));
        assertArrayEquals(bytes('A', 'B', 0x90, 0), Arrays.copyOf(rx, length[0]));
        // Sent message 0 is the IFS request from construction, so the loop starts at message 1.
        int[] pcbs = new int[reader.sent.size() - 1];
        for (int i = 0; i < pcbs.length; i++) {
            pcbs[i] = reader.payload(i + 1)[1] & 0xFF;
        }
        // I(0) with more data (32 bytes), then I(1) (8 bytes), the WTX answer, an R-block for the chained answer.
        assertArrayEquals(new int[] {0x20, 0x40, 0xE3, 0x90}, pcbs);
        // 40 command bytes with an IFSC of 32 split into 32 + 8.
        assertEquals(32, reader.payload(1)[2]);
        assertEquals(8, reader.payload(2)[2]);
    }

    @Test
    public void t1ResendsOnNackAndFailsOnAnUnexpectedAck() throws IOException {
        Reader reader = new Reader();
        CCIDTransmitProtocolTPDU_T1 t1 = t1(reader);
        // The R-block 0x80 asks the card's peer to send I(0) again, and the I-block that follows
        // carries 90 00.
        reader.answer(block(0x80), block(0x00, (byte) 0x90, (byte) 0));
        int[] length = new int[1];
        assertTrue(t1.transmitApdu(bytes(0, 0x84, 0, 0, 8), length, new byte[16]));
        // The resent block must match the first one byte for byte.
        assertArrayEquals(reader.payload(1), reader.payload(2));

        reader.answer(block(0x80));
        // A lone R-block, and then an S-block 0xC2, each make transmitApdu return false.
        assertFalse(t1.transmitApdu(bytes(0, 0x84, 0, 0, 8), length, new byte[16]));
        reader.answer(block(0xC2));
        assertFalse(t1.transmitApdu(bytes(0, 0x84, 0, 0, 8), length, new byte[16]));
    }
}
