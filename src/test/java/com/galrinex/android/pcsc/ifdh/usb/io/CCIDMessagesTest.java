/*
 * Checks the CCID message classes on hand-made bytes. It covers the parsers for reader responses
 * and the slot-change interrupt, the command builders and their sequence numbers, and the walk
 * over USB descriptors that finds the CCID class block. The helpers message and ccidDescriptor
 * fill only the fields the tests read and leave the rest zero.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.USBDescriptors;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDParametersResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDSlotChangeInterrupt;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDStatusResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDGetParametersCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDGetSerialNumberCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDStatusCmd;

import org.junit.Test;

import java.io.IOException;

public class CCIDMessagesTest {

    /**
     * Builds a response with the 10-byte CCID header. Byte 0 is the type and bytes 1 and 2 the
     * payload length, little-endian, with bytes 3 and 4 left 0. Slot and sequence in bytes 5 and 6
     * stay 0, and bytes 7 to 9 hold status, error and the chain parameter.
     */
    static byte[] message(int type, int status, int error, int chain, byte... payload) {
        byte[] bytes = new byte[10 + payload.length];
        bytes[0] = (byte) type;
        bytes[1] = (byte) payload.length;
        bytes[2] = (byte) (payload.length >> 8);
        bytes[7] = (byte) status;
        bytes[8] = (byte) error;
        bytes[9] = (byte) chain;
        System.arraycopy(payload, 0, bytes, 10, payload.length);
        return bytes;
    }

    @Test
    public void statusByteGivesCardStateAndError() throws IOException {
        // Status 0x42 is the command-failed bit 0x40 with card state 2 (no card); error 0xFE is
        // named ICC_MUTE.
        CCIDStatusResponse absent = new CCIDStatusResponse(message(0x81, 0x42, 0xFE, 0));
        assertTrue(absent.cardRemoved());
        assertFalse(absent.noError());
        assertTrue(absent.toString().contains("ICC_MUTE"));
        // Card state 1: a card is present but not powered, and the failure bit is clear.
        CCIDStatusResponse inactive = new CCIDStatusResponse(message(0x81, 0x01, 0, 0));
        assertTrue(inactive.cardInserted());
        assertFalse(inactive.cardPowered());
        assertTrue(inactive.noError());
        // Status 0x80 is a request for more time; card state 0 means the card is powered.
        CCIDDataResponse timeExtension = new CCIDDataResponse(message(0x80, 0x80, 1, 0));
        assertTrue(timeExtension.timeExtensionRequest());
        assertTrue(timeExtension.cardPowered());
    }

    @Test
    public void dataBlockPayloadAndChaining() throws IOException {
        // Chain parameter 1 opens a chained response, so more data is expected.
        CCIDDataResponse data = new CCIDDataResponse(message(0x80, 0, 0, 0x01, (byte) 0x90, (byte) 0));
        assertEquals(2, data.dataLength());
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, data.payload());
        assertTrue(data.moreResponseDataExpected());
        assertTrue(new CCIDDataResponse(message(0x80, 0, 0, 0x03, (byte) 1)).moreResponseDataExpected()); // a middle block
        assertFalse(new CCIDDataResponse(message(0x80, 0, 0, 0x02, (byte) 1)).moreResponseDataExpected()); // the last one
        // Copying the 2-byte payload into a 1-byte buffer gives -1.
        assertEquals(-1, data.copyPayloadTo(new byte[1]));
        // Chain parameter 0x10 with no payload: payload() is null, and the block asks the host to
        // go on with the APDU.
        assertNull(new CCIDDataResponse(message(0x80, 0, 0, 0x10)).payload());
        assertTrue(new CCIDDataResponse(message(0x80, 0, 0, 0x10)).isRequestToContinueAPDU());
    }

    @Test
    public void wrongTypeOrShortMessagesAreRefused() throws IOException {
        // A slot-status type, a 9-byte message shorter than the header, and null are each refused
        // with IOException.
        for (byte[] bytes : new byte[][] {message(0x81, 0, 0, 0), new byte[9], null}) {
            try {
                new CCIDDataResponse(bytes);
                fail("accepted");
            } catch (IOException expected) {
            }
        }
        try {
            // Status 0x40 marks a failed command with no payload, so info() throws.
            new CCIDParametersResponse(message(0x82, 0x40, 0, 1)).info(); // a failed command: the header alone
            fail("accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void slotChangeInterrupt() throws IOException {
        // Byte 0 must be 0x50. In 0x03, bit 0 says a card is present and bit 1 that the state
        // changed, so 0x01 reports presence without a change.
        CCIDSlotChangeInterrupt inserted = new CCIDSlotChangeInterrupt(new byte[] {0x50, 0x03});
        assertTrue(inserted.stateChanged());
        assertTrue(inserted.cardPresent());
        assertFalse(new CCIDSlotChangeInterrupt(new byte[] {0x50, 0x01}).stateChanged());
        try {
            new CCIDSlotChangeInterrupt(new byte[] {0x51, 0x03});
            fail("accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void sequenceAdvancesOnlyAfterAResponse() {
        // The sequence is static CCIDCmd state shared by every command in this JVM; this call
        // settles it before the first value is read.
        CCIDCmd.receivedResponseToLastCommand();
        int first = new CCIDStatusCmd().sequence();
        // Without a response in between, a second command reuses the same sequence.
        assertEquals(first, new CCIDStatusCmd().sequence());
        CCIDCmd.receivedResponseToLastCommand();
        // After a response, the next command gets one more, wrapped to 0 after 255 by the mask.
        assertEquals((first + 1) & 0xFF, new CCIDStatusCmd().sequence());
        CCIDCardCmd card = new CCIDCardCmd(new byte[300]);
        assertEquals(300, card.payloadLength());
        byte[] bytes = card.bytes();
        // 300 is 0x012C, stored little-endian as 2C 01 in bytes 1 and 2.
        assertEquals(0x2C, bytes[1]);
        assertEquals(0x01, bytes[2]);
        // With 5 as the second argument, the built message is only the 10-byte header, without the
        // 4 payload bytes.
        assertEquals(10, new CCIDCardCmd(new byte[4], 5).bytes().length);
        for (CCIDCmd command : new CCIDCmd[] {new CCIDGetParametersCmd(), new CCIDGetSerialNumberCmd()}) {
            bytes = command.bytes();
            assertEquals(bytes.length - 10, bytes[1]); // the length field counts what follows the header
        }
    }

    /**
     * Builds a 54-byte CCID class descriptor of type 0x21. Byte 6 starts the protocol set (0x03
     * for T=0 and T=1), and byte 28 is the low byte of the maximum IFSD, 254. Bytes 40 and 42 are
     * the first and third bytes of the little-endian feature word, and bytes 44 and 45 hold the
     * maximum message length, little-endian.
     */
    static byte[] ccidDescriptor(int features, int exchange, int maxMessage) {
        byte[] ccid = new byte[54];
        ccid[0] = 54;
        ccid[1] = 0x21;
        ccid[6] = 0x03;
        ccid[28] = (byte) 0xFE;
        ccid[40] = (byte) features;
        ccid[42] = (byte) exchange;
        ccid[44] = (byte) maxMessage;
        ccid[45] = (byte) (maxMessage >> 8);
        return ccid;
    }

    @Test
    public void descriptorWalkFindsTheCcidBlock() throws IOException {
        byte[] device = new byte[18];
        device[0] = 18;
        device[1] = 1;
        // Feature bytes 0x20 and 0x04 make the word 0x00040020; 271 is stored as 0F 01.
        byte[] ccid = ccidDescriptor(0x20, 0x04, 271);
        // 83 bytes: the device descriptor at 0, a 9-byte interface descriptor of type 4 at 18, the
        // CCID block at 27, and 2 trailing bytes at 81.
        byte[] all = new byte[18 + 9 + 54 + 2];
        System.arraycopy(device, 0, all, 0, 18);
        all[18] = 9;
        all[19] = 4;
        System.arraycopy(ccid, 0, all, 27, 54);
        all[81] = 7; // a block longer than what is left ends the walk
        all[82] = 5;
        CCIDClassDescriptor descriptor = new USBDescriptors(all).ccidDescriptor(false);
        assertTrue(descriptor.supportsAPDU());
        assertTrue(descriptor.supportsExtendedCaseAPDU());
        assertEquals(271, descriptor.maxCCIDMessageLength());
        assertEquals(254, descriptor.maxIFSD());
        assertTrue(descriptor.requiresParameterSettingsFromHost());
        assertTrue(descriptor.canAcceptManualPPS());
        // Given true, the same block reports that manual PPS is not accepted.
        assertFalse(new USBDescriptors(all).ccidDescriptor(true).canAcceptManualPPS());
        // A block claiming length 1 yields no CCID descriptor, while a 4-byte block of type 0x21
        // is refused as too short.
        assertNull(new USBDescriptors(new byte[] {1, 0x21, 0, 0}).ccidDescriptor(false));
        try {
            new USBDescriptors(new byte[] {4, 0x21, 0, 0}).ccidDescriptor(false);
            fail("a short CCID block was accepted");
        } catch (IOException expected) {
        }
    }
}
