/*
 * Carries APDUs to a card over a CCID reader using T=1 block framing. The constructor sends an IFS
 * request with the reader's IFSD, then takes the card's IFSC from the ATR and zeroes both sequence
 * numbers. transmitApdu splits the APDU into I-blocks no larger than IFSC and sends each through
 * comm. It then reads blocks back through receiveT1Packet: it resends or moves on when an R-block
 * arrives, passes S-blocks to handleSBlock, and gathers the INF fields of I-blocks into the
 * caller's buffer. localSSN and remoteSSN hold the send and receive sequence bits and are shared
 * by every block builder, and a card IFS request can change IFSC between exchanges.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;

import java.io.IOException;

public class CCIDTransmitProtocolTPDU_T1 extends CCIDTransmitProtocol {
    /**
     * Log tag shared by every message; ObjName below prefixes each message with the class and
     * method.
     */
    private static final String TAG = "galriNex";

    private static final String ObjName = "CCIDTransmitProtocolTPDU_T1::";

    // Receives the INF field of incoming T=1 blocks.
    protected byte[] rxBuffer = new byte[261];

    // The following defines are formalized NAD definitions used in T=1
    // protocol. Since T=0 does not have the concept of NAD,
    // support for NAD values have been broken out to this derivative
    // class.

    private static final byte NAD = 0x00;

    // The following defines are formalized PCB definitions used in T=1
    // protocol. Since T=0 does not have the concept of PCB,
    // support for PCB values have been broken out to this derivative
    // class.

    private static final byte IBLOCK = 0x00;
    /**
     * PCB type bits: an I-block has bit 0x80 clear, an R-block has top bits 10 and an S-block 11,
     * and the low bits of an S-block PCB pick the request kind.
     */
    private static final byte RBLOCK = (byte) 0x80;
    private static final byte SBLOCK = (byte) 0xc0;
    private static final byte WTX_REQUEST = (byte) 0xc3;
    private static final byte WTX_RESPONSE = (byte) 0xe3;
    private static final byte IFS_REQUEST = (byte) 0xc1;
    private static final byte IFS_RESPONSE = (byte) 0xe1;
    private static final byte RESYNC_REQUEST = (byte) 0xc0;
    private static final byte RESYNC_RESPONSE = (byte) 0xe0;
    private static final byte ABORT_REQUEST = (byte) 0xc2;
    private static final byte ABORT_RESPONSE = (byte) 0xe2;

    /**
     * Bit that separates each S-block response from its request, e.g. 0xc1 | 0x20 = 0xe1.
     */
    private static final byte SBLOCK_RESPONSE = (byte) 0x20;

    // Local IFSD is the maximum number of bytes the OS
    // will accept from the reader.
    private byte IFSD;

    // Card IFSC is the maximum number of bytes the card
    // will accept in the INF field of a block.
    private byte IFSC;

    //
    // Index of the NAD byte in a T=1 block
    private static final int INDEX_NAD = 0;

    //
    // Index of the PCB byte in a T=1 block
    //
    private static final int INDEX_PCB = 1;

    //
    // Index of the payload length byte.
    // The length is mandated to be one byte in the spec.
    //
    private static final int INDEX_LEN = 2;
    /**
     * A full block is this header, then the INF bytes, then one checksum byte.
     */
    private static final int LEN_T1_HEADER = 3;

    /**
     * Both hold the sequence bit already shifted to 0x40, the N(S) position of an I-block PCB, so
     * each is only ever 0x00 or 0x40.
     */
    private byte localSSN;
    private byte remoteSSN;

    private static final byte PROTOCOL_T1 = (byte) 1;

    public CCIDTransmitProtocolTPDU_T1(
            final CCIDSendReceiveInterface txrx,
            final AtrParse ATR,
            final CCIDClassDescriptor descriptor
    ) throws IOException {
        super(ATR, txrx, descriptor);

        // The reader's maximum is narrowed to one byte, e.g. 254 becomes (byte) 0xFE, because it
        // travels as a single INF byte.
        IFSD = (byte) descriptor.maxIFSD();

        setIFSD(IFSD);

        // Runs after the IFS request, so the sequence numbers start at zero for the first APDU.
        reinitializeContext();
    }

    private boolean IS_IBLOCK(byte PCB) {
        if ((PCB & 0x80) == 0) {
            return true;
        }
        return false;
    }

    private boolean IS_RBLOCK(byte PCB) {
        // & binds tighter than ^, so this holds only when the top two bits are 10, e.g. 0x90 &
        // 0xc0 = 0x80, and 0x80 ^ 0xc0 = 0x40.
        if ((PCB & 0xc0 ^ 0xc0) == 0x40) {
            return true;
        }
        return false;
    }

    private boolean IS_SBLOCK(byte PCB) {
        if ((PCB & 0xc0) == 0xc0) {
            return true;
        }
        return false;
    }

    private boolean IS_MORE_BIT_SET(byte PCB) {
        if ((PCB & 0x20) != 0) {
            return true;
        }
        return false;
    }

    private boolean IS_NACK(byte RBlockPCB) {
        // Moves the R-block N(R) bit 0x10 up to 0x40 to compare it with localSSN; an N(R) equal to
        // the N(S) just sent means the card wants that same block again, e.g. PCB 0x90 with
        // localSSN 0x40.
        final byte N = (byte)((RBlockPCB & 0x10) << 2);
        if (N == localSSN) {
            return true;  // NACK
        }

        return false; // ACK
    }

    private void TOGGLE_LOCAL_SSN() {
        localSSN ^= 0x40;
    }

    private void TOGGLE_REMOTE_SSN() {
        remoteSSN ^= 0x40;
    }

    private byte CREATE_IBLOCK_PCB(boolean more) {
        // With localSSN 0x40 and more set the PCB is 0x60; without more it is 0x40.
        return (byte)(more ? (localSSN | 0x20) : localSSN);
    }

    private byte CREATE_RBLOCK_PCB() {
        // Moves the receive bit from 0x40 down to the R-block N(R) bit 0x10, so remoteSSN 0x40
        // gives PCB 0x90.
        return (byte)(RBLOCK | (remoteSSN>>2));
    }

    // returns the N(R) sequence number
    private byte GET_REMOTE_SSN() {
        // Shifting 0x40 right by six yields the plain sequence number 0 or 1 for logging.
        return (byte)(remoteSSN>>6);
    }

    private byte GET_LOCAL_SSN() {
        return (byte)(localSSN>>6);
    }

    private byte GET_RBLOCK_PCB_SSN(byte PCB) {
        // The & 0x01 drops the sign bits that the shift copies in from a negative byte.
        return (byte)((PCB>>4) & 0x01);
    }

    private void reinitializeContext() {
        // Also used for a card RESYNC request, which brings the exchange back to the ATR block
        // size and zero sequence numbers.
        IFSC = (byte) atr.IFSC();

        localSSN = 0;

        remoteSSN = 0;
    }

    /*
     * Ask the reader to send an APDU to the card and wait for response
     */
    @Override
    public boolean transmitApdu(
            final byte []tx_buffer,
            final int   []rx_length,
            final byte []rx_buffer
    ) {
        boolean bRet = false;
        // rx_length is an output parameter; it counts the response bytes copied so far and is
        // reset for each call.
        rx_length[0] = 0;
        final byte[] PCB = new byte[3];

        // Three header bytes plus one checksum byte around the largest chunk, which is never more
        // than the whole APDU.
        final byte[] txBuff = new byte[tx_buffer.length + 4];

        // IFSC as it was when the exchange started
        final int ifsc = 0xff & IFSC;

        boolean bTxChain = false;
        boolean bRxChain = false;

        // APDU bytes already sent and APDU bytes still to be sent
        int txOffset = 0;
        // Example with IFSC 254 and a 300-byte APDU: the first block carries 254 bytes with the
        // more bit set, and the second carries the remaining 46 bytes without it.
        int totalToBeSent = tx_buffer.length;

        // APDU bytes carried by the current block
        int numCardDataSent = 0;

        if (totalToBeSent > ifsc) {
            // we need to send in a chain
            numCardDataSent = ifsc;
        } else {
            // we need to send just one packet
            numCardDataSent = totalToBeSent;
        }

        if (numCardDataSent < totalToBeSent) {
            bTxChain = true;
        } else {
            bTxChain = false;
        }

        // Each pass sends one I-block; a NACK repeats the same block and an ACK advances txOffset
        // before the next pass.
        while (true) {
            txBuff[INDEX_NAD] = NAD;
            txBuff[INDEX_PCB] = CREATE_IBLOCK_PCB(bTxChain);
            txBuff[INDEX_LEN] = (byte)numCardDataSent;
            // The header is rebuilt each pass so a resent block picks up the current localSSN and
            // chaining state.
            System.arraycopy(tx_buffer, txOffset, txBuff, LEN_T1_HEADER, numCardDataSent);
            // The checksum is xorBytes' result over the header and INF bytes, and it is stored
            // right after them.
            txBuff[LEN_T1_HEADER + numCardDataSent] = xorBytes(txBuff, (LEN_T1_HEADER + numCardDataSent));

            // Counts header, INF and checksum, e.g. 10 INF bytes make a 14-byte block.
            final int cblockSize = LEN_T1_HEADER + numCardDataSent + 1;

             if (!comm.sendCCID(new CCIDCardCmd(txBuff, cblockSize).bytes())) {
                  return bRet;
             }

            int numCardReceivedInPacket = 0;

            // Keeps reading blocks after S-block handling or a chained I-block, until an I-block
            // without the more bit ends the exchange or a break goes back to send.
            while (true) {
                numCardReceivedInPacket = receiveT1Packet(rxBuffer, PCB);
                if (numCardReceivedInPacket == -1)
                {
                    return bRet;
                }

                boolean deliverPayloadToCaller = false;

                if (IS_RBLOCK(PCB[INDEX_PCB])) {
                    if (IS_NACK(PCB[INDEX_PCB])) {
                        // While the card is chaining its response, a NACK asks for the card's
                        // block again rather than repeating our own I-block.
                        if (bRxChain == false) {
                            Log.w(TAG, ObjName + "transmitApdu "
                                + String.format(
                                      "Card requesting retransmission of IBlock"
                                    + " N(%d) PCB[%02x]"
                                    ,
                                      GET_RBLOCK_PCB_SSN(PCB[INDEX_PCB]),
                                      PCB[INDEX_PCB] ) );
                            // Resend the IBlock
                            break;
                        } else {
                            Log.w(TAG, ObjName + "transmitApdu "
                                + String.format(
                                      "Card requesting retransmission of RBlock"
                                    + " N(%d) PCB[%02x]"
                                    ,
                                      GET_RBLOCK_PCB_SSN(PCB[INDEX_PCB]),
                                      PCB[INDEX_PCB] ) );
                            if (!requestRetransmission()) {
                                return bRet;
                            }
                        }
                    } else {
                        // An ACK is only expected between the blocks of our own chain; after the
                        // last block the card has to answer with an I-block.
                        if (bTxChain == false) {
                            Log.w(TAG, ObjName + "transmitApdu "
                                + String.format(
                                      "Received unexpected RBlock"
                                    + " N(%d) *ACK* without Tx chaining PCB[%02x]"
                                    + ".  This indicates our local N is out of sync."
                                    ,
                                      GET_RBLOCK_PCB_SSN(PCB[INDEX_PCB]),
                                      PCB[INDEX_PCB] ) );
                            return bRet;
                        }
                        // An ACK moves us to the next N(S) and to the next slice of the APDU,
                        // which uses the same size rules as the first block.
                        TOGGLE_LOCAL_SSN();

                        // The card acknowledged the block; move on to the next one
                        txOffset += numCardDataSent;
                        totalToBeSent -= numCardDataSent;

                        if (totalToBeSent > ifsc) {
                            numCardDataSent = ifsc;
                        } else {
                            numCardDataSent = totalToBeSent;
                        }

                        if (numCardDataSent < totalToBeSent) {
                            bTxChain = true;
                        } else {
                            bTxChain = false;
                        }
                        // Leaves the receive loop so the outer loop sends the next chained block.
                        break;
                    }
                } else if (IS_SBLOCK(PCB[INDEX_PCB])) {
                    // After a handled S-block the loop waits for the card's next block, and a
                    // failed or unhandled one ends the exchange with false.
                    Log.d(TAG, ObjName + "transmitApdu "
                        + "Received SBlock (control info)");
                    // Handle the incoming response
                    if (!handleSBlock(PCB[INDEX_PCB], rxBuffer)) {
                        return bRet;
                    }
                } else {
                    // received an IBLOCK
                    deliverPayloadToCaller = true;
                }

                if (deliverPayloadToCaller) {
                    // Flips the expected N(S) of the card's next block, which the R-block below
                    // then carries as N(R).
                    TOGGLE_REMOTE_SSN();

                    // The response must fit into the caller's buffer.
                    if ((numCardReceivedInPacket+rx_length[0]) > rx_buffer.length) {
                        Log.e(TAG, ObjName + "transmitApdu "
                            + String.format(
                                  "Caller's buffer is too small (%d) to hold %d bytes"
                                ,
                                  rx_buffer.length,
                                  numCardReceivedInPacket+rx_length[0]
                            ) );
                        return bRet;
                    }

                    System.arraycopy(rxBuffer, 0, rx_buffer, rx_length[0], numCardReceivedInPacket);
                    rx_length[0] += numCardReceivedInPacket;

                    // If the card sets the more bit, it is still trying to send
                    // us data. Send an RBLOCK back and wait for next data.
                    if ( IS_MORE_BIT_SET(PCB[INDEX_PCB]) ) {
                        bRxChain = true;

                        // The R-block with the updated N(R) acknowledges this piece and asks the
                        // card for the next one.
                        if (!requestRetransmission()) {
                            return bRet;
                        }
                    } else {
                        // This is a positive ACK response from the card.  Increase
                        // the SSN for the next packet
                        TOGGLE_LOCAL_SSN();

                        // The local sequence number advances only once the card's final I-block
                        // arrives, which acknowledges our last I-block.
                        return true;
                    }
                }
            }
        }
    }

    private boolean setIFSD(byte length) {
        // Build the IFSD block and send to the reader
        boolean status = false;

        try {
            // The response is read straight from comm and not through receiveT1Packet, so its T=1
            // content is not parsed; any payload at all counts as success.
            if (sendSBlock(IFS_REQUEST, length)) {
                final CCIDDataResponse responseBuffer = new CCIDDataResponse(
                    comm.receiveCCID()
                );

                if (
                    (!responseBuffer.cardRemoved())
                    &&
                    (responseBuffer.noError())
                ) {
                    final byte[] payload = responseBuffer.payload();

                    if (payload != null) {
                        IFSD = length;
                        status = true;
                    } else {
                        Log.w(TAG, ObjName + "setIFSD "
                            + "Failed to receive an acknowledgement to IFS REQUEST");
                    }
                } else {
                    Log.w(TAG, ObjName + "setIFSD "
                            + String.format(
                                "Reader returned error: %s"
                            ,
                                responseBuffer.toString()
                            )
                    );
                }
            }
        } catch (java.io.IOException e) {
            Log.w(TAG, ObjName + "setIFSD "
                   + String.format(
                        "IFS REQUEST failed: %s"
                   ,
                       e.getMessage()
                   )
           );
        }

        return status;
    }

    private boolean handleSBlock(byte PCB, byte[] rxBuffer) {
        boolean bRet = false;
        // The first INF byte of the S-block, which for IFS and WTX requests is the value the
        // response has to echo.
        final byte sLen = rxBuffer[0];

        switch (PCB) {
        case RESYNC_REQUEST:
            Log.w(TAG, ObjName + "handleSBlock "
                + String.format("RESYNC_REQUEST(%d)", sLen));
            // The context is reset before the response is sent, so the response and what follows
            // use zeroed sequence numbers.
            reinitializeContext();
            bRet = sendSBlock(RESYNC_RESPONSE, (byte) 0);
            break;

        case IFS_REQUEST:
            // From here on IFSC is the card's new size, but a transmitApdu call already in
            // progress keeps the size it read at its start.
            IFSC = sLen;
            bRet = sendSBlock(IFS_RESPONSE, IFSC);
            break;

        case ABORT_REQUEST:
            Log.w(TAG, ObjName + "handleSBlock "
                + String.format(
                    "ABORT_REQUEST(%d) (not supported !!!)", sLen));
            // The response is sent but bRet stays false, so transmitApdu ends the exchange with
            // failure.
            sendSBlock(ABORT_RESPONSE, (byte) 0);
            break;

        case WTX_REQUEST:
            // Echoes the card's waiting-time multiplier, which the card needs as its answer before
            // it goes on.
            bRet = sendSBlock(WTX_RESPONSE, sLen);
            break;

        default:
            Log.e(TAG, ObjName + "handleSBlock Unknown SBlock");
            break;
        }

        return bRet;
    }

    private int receiveT1Packet(byte[] rxBuffer, byte[] PCB) {
        int status = -1;

        try {
            // retries starts at 0, so this call performs one read with no retransmission request.
            int retries = 0;

            if (retries > 0) {
                if (!requestRetransmission()) {
                    Log.w(TAG, ObjName + "receiveT1Packet "
                        + "Failed to receive after 3 retransmission requests");
                    return status;
                }
            }

            // Each call reads exactly one CCID response, and that response has to hold a whole T=1
            // block.
            final CCIDDataResponse responseBuffer = new CCIDDataResponse(
                comm.receiveCCID()
            );

            if (
                (!responseBuffer.cardRemoved())
                &&
                (responseBuffer.noError())
            ) {
                final byte[] payload = responseBuffer.payload();

                // Verify the input data is of reasonable size
                if (payload.length < LEN_T1_HEADER + 1) {
                    Log.w(TAG, ObjName + "receiveT1Packet "
                        + String.format(
                                "Reader returned too few bytes (%d)"
                           ,
                               payload.length
                        )
                    );
                    return status;
                }

                // Payload without the T=1 header and the trailing checksum
                final int cardResponseLen =
                    payload.length - LEN_T1_HEADER - 1;

                if (cardResponseLen > rxBuffer.length) {
                    Log.w(TAG, ObjName + "receiveT1Packet "
                        + String.format(
                                "Caller's buffer is too small"
                                + " (%d) to hold %d bytes"
                           ,
                               rxBuffer.length,
                               cardResponseLen
                        )
                    );
                    return status;
                }

                // Copies the three header bytes to the caller, which reads only the PCB to
                // classify the block.
                PCB[INDEX_NAD] = payload[INDEX_NAD];
                PCB[INDEX_PCB] = payload[INDEX_PCB];
                PCB[INDEX_LEN] = payload[INDEX_LEN];

                System.arraycopy(payload, LEN_T1_HEADER, rxBuffer, 0, cardResponseLen);

                // Returns the INF length, 0 for an R-block or empty block and -1 on any failure.
                status = cardResponseLen;
            } else {
                Log.w(TAG, ObjName + "receiveT1Packet "
                    + String.format(
                            "Reader returned error: %s"
                       ,
                           responseBuffer.toString()
                    )
                );
            }
        } catch (java.io.IOException e) {
            Log.w(TAG, ObjName + "receiveT1Packet "
                   + String.format(
                        "Error during reception: %s"
                   ,
                       e.getMessage()
                   )
           );
        }

        return status;
    }

    private boolean requestRetransmission() {
        final byte[] rBlock = new byte[4];

        rBlock[INDEX_NAD] = NAD;
        // Carries the receive sequence number as N(R); used both to ask for a block again and to
        // acknowledge a chained card block.
        rBlock[INDEX_PCB] = CREATE_RBLOCK_PCB();
        rBlock[INDEX_LEN] = 0;
        // The checksum is xorBuffer's result over the block and is stored in its last byte.
        rBlock[3] = xorBuffer(rBlock);

        return comm.sendCCID(new CCIDCardCmd(rBlock).bytes());
    }

    private boolean sendSBlock(byte PCB, byte INF)  {
        final byte[] sBlock;

        // IFS and WTX blocks carry one INF byte, e.g. an IFS request for 0xFE is 00 C1 01 FE plus
        // checksum.
        if (
            PCB == IFS_REQUEST ||
            PCB == IFS_RESPONSE ||
            PCB == WTX_REQUEST ||
            PCB == WTX_RESPONSE
        )  { // 5 bytes long (with length field)
            sBlock = new byte[5];
            sBlock[INDEX_LEN] = 1;
            sBlock[LEN_T1_HEADER] = INF;
        } else {
            // 4 bytes long
            sBlock = new byte[4];
        }

        sBlock[INDEX_NAD] = NAD;
        sBlock[INDEX_PCB] = PCB;
        // The checksum goes last, after NAD and PCB are filled in, so the xorBuffer result covers
        // the final header.
        sBlock[sBlock.length - 1] = xorBuffer(sBlock);

        return comm.sendCCID(new CCIDCardCmd(sBlock).bytes());
    }
}
