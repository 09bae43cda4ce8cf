/*
 * Tests Card against a USB reader plugged in for the test, and against a scripted connection. The
 * first test walks a card session: open, reader and manufacturer names, and card status before and
 * after insertion. It continues with power on, the ATR and its parameters, one APDU exchange,
 * power off, and close twice. The second test sets Card's connection and endpoints directly and
 * drives _trans with replies queued on ScriptedConnection, checking a long answer and a failed
 * read.
 */
package cyraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import standin.PlainCard;
import standin.usb.UsbReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Test
    public void cardReadsTheReaderAndExchangesApdus() {
        Application app = RuntimeEnvironment.getApplication();
        UsbReaderStandIn reader = UsbReaderStandIn.plugIn(app);
        Card card = new Card((UsbManager) app.getSystemService(Context.USB_SERVICE), reader.device());
        assertEquals(0, card.open());
        assertEquals("galriNex 301MP", card.getReaderName());
        assertEquals(UsbReaderStandIn.MANUFACTURER, card.getManufacturerName());
        assertEquals(2, card.getcardStatus()); // no card
        // Power on with no card inserted returns 612, the same code the second test gets when a
        // read fails.
        assertEquals(612, card.PowerOn());

        reader.insertCard();
        assertEquals(1, card.getcardStatus()); // present, not powered
        // Once the card is powered the status drops from 1 to 0; the ATR, protocol 1, IFSC 254 and
        // the historical bytes all come from PlainCard.ATR.
        assertEquals(0, card.PowerOn());
        assertArrayEquals(PlainCard.ATR, card.getAtr());
        assertEquals(1, card.getProtocol());
        assertEquals(254, card.getIfsc());
        assertEquals("galriNex", new String(Arrays.copyOf(card.getHistory(), 8)));
        assertEquals(0, card.getcardStatus());

        // 258 bytes hold the largest short answer, 256 data bytes plus the two status bytes.
        byte[] out = new byte[258];
        int[] outLen = new int[1];
        // GET CHALLENGE for 8 bytes: the answer is 8 random bytes then 90 00, so outLen is 10 and
        // only the last two bytes can be checked.
        byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        assertEquals(0, card.transApdu(challenge.length, challenge, outLen, out));
        assertEquals(10, outLen[0]);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(out, 8, 10));

        assertEquals(0, card.PowerOff());
        assertEquals(1, card.getcardStatus());
        assertEquals(0, card.close());
        // Closing a second time returns -1 rather than 0.
        assertEquals(-1, card.close());
    }

    /** Bulk transfers to a reader: OUT writes go through; IN answers the queued replies, then throws (a closed connection). */
    static class ScriptedConnection extends UsbDeviceConnection {
        /**
         * Replies for IN transfers, used in order; each read removes one.
         */
        final Deque<byte[]> replies = new ArrayDeque<byte[]>();
        /**
         * Counts IN reads that found the queue empty; the second test expects exactly one.
         */
        int failedReads;

        ScriptedConnection() {
            super(null);
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return length;
            }
            byte[] reply = replies.poll();
            // With an empty queue the first 99 reads throw, and from the 100th on -1 is returned.
            if (reply == null && ++failedReads < 100) { // then -1, so that a caller that reads on does not hang the test
                throw new IllegalStateException("connection closed");
            } else if (reply == null) {
                return -1;
            }
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }

        /** An RDR_to_PC_DataBlock with this status byte and payload. */
        void reply(int status, int payloadLength) {
            // A 10-byte header of zeros, then the payload. Byte 0 is 0x80, bytes 1 and 2 hold the
            // payload length low byte first, and byte 7 holds the status. For 600 (0x258), bytes 1
            // and 2 are 0x58 and 0x02.
            byte[] reply = new byte[10 + payloadLength];
            reply[0] = (byte) 0x80;
            reply[1] = (byte) payloadLength;
            reply[2] = (byte) (payloadLength >> 8);
            reply[7] = (byte) status;
            replies.add(reply);
        }
    }

    @Test
    public void failedReadsAreReportedAndLongAnswersKept() {
        Card card = new Card(null, null);
        ScriptedConnection connection = new ScriptedConnection();
        // mConnection is assigned directly, while the endpoint fields are set by reflection. Both
        // endpoints are bulk, with address 0x81 giving the IN direction and 0x02 the OUT one.
        card.mConnection = connection;
        ReflectionHelpers.setField(card, "mPointIn", new UsbEndpoint(0x81, 2, 64, 0));
        ReflectionHelpers.setField(card, "mPointOut", new UsbEndpoint(0x02, 2, 64, 0));
        byte[] out = new byte[1024];
        int[] outLen = new int[1];
        // READ BINARY with the extended Le 0x0258, that is 600 bytes, matching the 600-byte reply
        // queued next.
        byte[] readBinary = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00, 0x02, 0x58};
        connection.reply(0, 600);
        assertEquals(0, card._trans(readBinary, readBinary.length, out, outLen, Card.TRANSAPDU));
        assertEquals(600, outLen[0]);
        connection.reply(0x80, 0); // the card asks for more time, then the reader is gone
        // After the 0x80 status, _trans reads again, the empty queue throws, and 612 comes back. A
        // failedReads count of 1 shows it did not read on after the failure.
        assertEquals(612, card._trans(readBinary, readBinary.length, out, outLen, Card.TRANSAPDU));
        assertEquals(1, connection.failedReads);
    }
}
