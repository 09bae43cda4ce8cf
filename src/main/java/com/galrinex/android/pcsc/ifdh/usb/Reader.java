/*
 * Drives a USB CCID smart-card reader through Android's USB host API. The constructor opens the
 * device, claims the first interface of smart-card class and picks its bulk IN/OUT endpoints and
 * optional interrupt-IN endpoint. It then reads the CCID class descriptor and rejects readers that
 * offer neither APDU nor TPDU exchange. powerOn and getATR power the card and store its ATR, the
 * protocol parsed from it and a transmit-protocol object; transmitApdu hands work to that object,
 * which calls back into sendCCID and receiveCCID. Card operations are synchronized on the
 * instance, but waitForInterrupt is not, so cancelWaitForInterrupt can run while another thread is
 * blocked in it.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.USBDescriptors;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDSendReceiveInterface;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocol;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocolAPDU;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocolTPDU_T0;
import com.galrinex.android.pcsc.ifdh.usb.io.CCIDTransmitProtocolTPDU_T1;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDSlotChangeInterrupt;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDStatusResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDPowerOffCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDPowerOnCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDStatusCmd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Reader implements CCIDSendReceiveInterface {
    
    private static final String ObjName = "Reader::";
    private static final String TAG = "galriNex";
    /**
     * Number of power-on commands getATR sends during an emulated reset: attempt 1 fails and 1 < 3
     * retries, attempt 2 fails and 2 < 3 retries, attempt 3 fails and 3 < 3 stops, so at most
     * three are sent.
     */
    private static final int MAX_RESET_ATTEMPTS = 3;
    
    /**
     * Codes returned by getCardState; UNKNOWN covers a failed send or receive and a status answer
     * that matches none of the three checks.
     */
    public static final int CARD_STATE_UNKNOWN = -1;
    public static final int CARD_STATE_ABSENT = 0;
    public static final int CARD_STATE_PRESENT_INACTIVE = 1;
    public static final int CARD_STATE_PRESENT = 2;
    
    private UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbIf;
    private UsbEndpoint bulkIn, bulkOut, interrupt;
    /**
     * A single reusable request, bound to the interrupt endpoint in the constructor;
     * waitForInterrupt compares the result of requestWait against it to tell its own completion
     * from others on the same connection.
     */
    private UsbRequest inRequest;
    private CCIDClassDescriptor descriptor;
    private byte atr[];
    /**
     * Set when powerOn stores an ATR, so the next forced-reset getATR returns that fresh ATR
     * instead of cycling power again; that call clears it.
     */
    private boolean atrIsFirstAfterPowerOn;
    /**
     * Taken from AtrParse.currentProtocol; when APDU exchange is unsupported, 0 selects T=0 TPDU
     * handling and any other value selects T=1. handleCardRemoved resets it to 0.
     */
    private int protocol;
    private UsbReaderID readerID;
    private CCIDTransmitProtocol protocolTxRx;
    /**
     * Set by cancelWaitForInterrupt and checked after each requestWait in waitForInterrupt; this
     * class has no path that sets it back to false.
     */
    private boolean cancelled;
    
    public Reader(UsbManager usbManager, UsbDevice usbDevice) throws IOException {
        
        this.manager = usbManager;
        this.device = usbDevice;
        
        // The request is created before the device is opened, but it is only initialized later,
        // and only if an interrupt endpoint exists.
        this.inRequest = new UsbRequest();
        
        this.connection = this.manager.openDevice(this.device);
        if (this.connection == null)
            throw new IOException("Failed to open USB device");
        
        // Interfaces are scanned in order and the loop stops at the first one of smart-card class;
        // if none matches, readerID stays null and the endpoint check below throws.
        for (int i = 0; i < this.device.getInterfaceCount(); i++) {
            this.usbIf = this.device.getInterface(i);
            if (this.usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                
                if (!this.connection.claimInterface(this.usbIf, true)) {
                    this.connection.close();
                    throw new IOException("Failed to claim USB device");
                }
                this.readerID = new UsbReaderID(usbDevice, this.connection);

                // Bulk endpoints become the command channel by direction, and only an IN interrupt
                // endpoint is kept; if several bulk endpoints share a direction, the last one seen
                // is used.
                for (int j = 0; j < this.usbIf.getEndpointCount(); j++) {
                    if (this.usbIf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (this.usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) 
                            this.bulkIn = this.usbIf.getEndpoint(j);
                        else this.bulkOut = this.usbIf.getEndpoint(j);
                    } else if (this.usbIf.getEndpoint(j).getType() 
                        == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (this.usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN)
                            this.interrupt = this.usbIf.getEndpoint(j);
                    }
                }
                break;
            }
        }
        // Both bulk endpoints are required; the message uses readerID as the marker for whether
        // the smart-card interface was found, because it is set only on a match.
        if (this.bulkIn == null || this.bulkOut == null) {
            this.connection.close();
            throw new IOException(
                String.format(
                    "Failed to find both Bulk Transfer Endpoints " +
                    "(USB_SMART_CARD_INTERFACE_CLASS %s) (bulkIn %s) (bulkOut %s)",
                    this.readerID == null ? "not found" : "found",
                    this.bulkIn == null ? "null" : "found",
                    this.bulkOut == null ? "null" : "found"
                )
            );
        }
        if (this.interrupt != null)
            this.inRequest.initialize(this.connection, this.interrupt);
        
        // A one-millisecond read drains bytes the reader may still hold, so the first receiveCCID
        // does not take stale data as its header; anything found is only logged.
        byte[] anyOldStuff = new byte[10];
        int found = this.connection.bulkTransfer(this.bulkIn, anyOldStuff, anyOldStuff.length, 1);
        if (found > 0)
            Log.w(TAG, ObjName + String.format("Reader Found %d stale bytes", found));
        
        USBDescriptors descriptors = new USBDescriptors(this.connection.getRawDescriptors());
        this.descriptor = descriptors.ccidDescriptor(this.readerID.isKnownToMishandlePPS());
        // createTransmitProtocol can only build APDU or TPDU transmitters, so a reader limited to
        // character-level exchange is refused here, after the connection is closed.
        if (!this.descriptor.supportsAPDU() && !this.descriptor.supportsTPDU()) {
            this.connection.close();
            throw new IOException("CCID only supports Character Level Transport "
                + "(Driver requires TPDU or APDU support)");
        }
    }
    
    public UsbReaderID id() {
        return this.readerID;
    }
    
    /**
     * Releasing and re-claiming the interface comes after the flag is set, so a thread woken in
     * waitForInterrupt sees cancelled as true and returns null.
     */
    public synchronized void cancelWaitForInterrupt() {
        this.cancelled = true;
        if (this.usbIf != null) {
            this.connection.releaseInterface(this.usbIf);
            this.connection.claimInterface(this.usbIf, true);
        }
    }
    
    /**
     * Blocks until the interrupt endpoint delivers data and returns the parsed slot-change
     * message. It returns null when there is no interrupt endpoint, queueing fails, requestWait
     * returns null, cancellation was requested, or parsing throws. A completion belonging to a
     * different request is logged, and the same buffer is queued again.
     */
    public CCIDSlotChangeInterrupt waitForInterrupt() {
        CCIDSlotChangeInterrupt response = null;
        if (this.interrupt != null) {
            ByteBuffer buffer = ByteBuffer.allocate(10);
            while (this.inRequest.queue(buffer, buffer.capacity())) {
                UsbRequest r = this.connection.requestWait();
                // Cancellation is seen only after requestWait returns, so it takes effect once
                // some request completes or the wait fails.
                if (r == null || this.cancelled)
                    break; // failed
                if (r == this.inRequest) {
                    try {
                        response = new CCIDSlotChangeInterrupt(buffer.array());
                    } catch (IOException e) { }
                    break; // success
                }
                Log.w(TAG, ObjName + "waitForInterrupt connection.requestWait() returned "
                    + "for a different request");
            }
        } else Log.e(TAG, ObjName + "waitForInterrupt NOT SUPPORTED BY CCID");
        return response;
    }
    
    /**
     * With atr null, transmitApdu returns false until powerOn or getATR stores a new ATR.
     */
    public synchronized void handleCardRemoved() {
        this.atr = null;
        this.protocolTxRx = null;
        this.protocol = 0;
    }
    
    public synchronized boolean transmitApdu(
        byte tx_buffer[], int rx_length[], byte rx_buffer[]) {
        // The length is zeroed before the ATR check, so a caller reads length 0 when the card is
        // unpowered.
        rx_length[0] = 0;
        if (this.atr != null)
            return this.protocolTxRx.transmitApdu(tx_buffer, rx_length, rx_buffer);
        else return false; // card is not powered; ATR has not been set
    }
    
    /**
     * Sends power-on and reads the data block. On success it stores the ATR, protocol and
     * transmitter, and marks the ATR as fresh for the next forced getATR. It returns false if the
     * send fails, the response reports an error, or receiving or ATR parsing throws.
     */
    public synchronized boolean powerOn() {
        boolean success = false;
        CCIDPowerOnCmd powerCmd = new CCIDPowerOnCmd();
        if (this.sendCCID(powerCmd.bytes())) {
            try {
                CCIDDataResponse response = new CCIDDataResponse(this.receiveCCID());
                if (response.noError()) {
                    this.atr = response.payload();
                    this.atrIsFirstAfterPowerOn = true;
                    AtrParse parsedATR = new AtrParse(this.atr);
                    this.protocol = parsedATR.currentProtocol();
                    this.protocolTxRx = createTransmitProtocol(parsedATR);
                    success = true;
                } else Log.w(TAG, ObjName + "powerOn "
                    + String.format("response error: %s", response.toString()));
            } catch (IOException e) {
                // No answer, or an ATR that could not be parsed: the card has no ATR and protocol to use.
                this.atr = null;
                Log.w(TAG, ObjName + "powerOn "
                    + String.format("Failed to receive response to power-on cmd: %s", 
                    e.getMessage()));
            }
        }
        return success;
    }
    
    /**
     * Three cases. A cached ATR is returned when no reset is forced. When a reset is forced right
     * after powerOn, the fresh ATR is returned once. Otherwise power-off plus up to three
     * power-ons emulate a reset. Example: powerOn, then getATR(true) returns the stored ATR; a
     * second getATR(true) cycles power. getATR(false) with no ATR also cycles power. The result is
     * whatever atr holds afterwards: the old value if the cycle failed before replacing it, or
     * null after an exception.
     */
    public synchronized byte[] getATR(boolean forceRESET) {
        
        byte[] statusData = null;
        
        if (!forceRESET && this.atr != null)
            statusData = this.atr;
        else if (forceRESET && this.atrIsFirstAfterPowerOn &&
            this.atr != null) {
            this.atrIsFirstAfterPowerOn = false;
            statusData = this.atr;
        } else {
            CCIDPowerOffCmd offCmd = new CCIDPowerOffCmd();
            if (this.sendCCID(offCmd.bytes())) {
                
                /* Emulate a card RESET as this USB-CCID Reader does not support this. */
                try {
                    // The answer to power-off is read as a slot-status response; power-on is
                    // attempted only if it reports no error.
                    CCIDStatusResponse response = new CCIDStatusResponse(this.receiveCCID());
                    if (response.noError()) {
                        
                        CCIDPowerOnCmd powerCmd = new CCIDPowerOnCmd();
                        CCIDDataResponse pwrResponse = null;
                        int attempt = 1;
                        while (true) {
                            if (this.sendCCID(powerCmd.bytes())) {
                                pwrResponse =
                                    new CCIDDataResponse(this.receiveCCID());
                                // The loop ends successfully only on an error-free response that
                                // carries data; a removed card ends it at once without retrying.
                                if (pwrResponse.noError() && pwrResponse.hasData())
                                    break;
                                if (pwrResponse.cardRemoved()) {
                                    Log.w(TAG, ObjName + "getATR "
                                        + String.format("response error: %s", pwrResponse.toString()));
                                    break;
                                } else {
                                    Log.w(TAG, ObjName + "getATR "
                                        + String.format("Failed to get ATR on attempt #%d",
                                        attempt));
                                    if (attempt++ < MAX_RESET_ATTEMPTS)
                                        continue;
                                    else break;
                                }
                            } else {
                                Log.w(TAG, ObjName + "getATR Failed to send power-on request");
                                break;
                            }
                        }
                        // The last response is accepted if it reports no error; when the send
                        // failed before any response was read, or the response has an error, atr
                        // keeps its earlier value.
                        if (pwrResponse != null && pwrResponse.noError()) {
                            this.atr = pwrResponse.payload();
                            AtrParse parsedATR = new AtrParse(atr);
                            this.protocol = parsedATR.currentProtocol();
                            this.protocolTxRx = createTransmitProtocol(parsedATR);
                        } else Log.w(TAG, ObjName + "getATR Failed to get ATR");
                    } else Log.w(TAG, ObjName + "getATR "
                        + String.format("Response to power-off had error: %s", response.toString()));
                    
                } catch (IOException e) {
                    // Clearing atr here makes the method return null and makes transmitApdu refuse
                    // until the next successful power-on.
                    this.atr = null;
                    Log.w(TAG, ObjName + "getATR "
                        + String.format("Enexpected failure during card RESET procedures: %s", 
                        e.getMessage()));
                }
            } else Log.w(TAG, ObjName + "getATR Failed to send power-off command");
            statusData = this.atr;
        }
        return statusData;
    }
    
    /**
     * APDU-level exchange wins whenever the descriptor supports it, whatever the card protocol;
     * otherwise the choice depends on this.protocol, so both callers set protocol before calling.
     */
    private CCIDTransmitProtocol createTransmitProtocol(AtrParse parsedATR)
        throws IOException {
        CCIDTransmitProtocol processor;
        if (this.descriptor.supportsAPDU())
            processor = new CCIDTransmitProtocolAPDU(this, parsedATR, this.descriptor);
        else processor = this.protocol == 0 ? 
            new CCIDTransmitProtocolTPDU_T0(this, parsedATR, this.descriptor) :
            new CCIDTransmitProtocolTPDU_T1(this, parsedATR, this.descriptor);
        return processor;
    }
    
    /**
     * A failed send or a failed receive yields UNKNOWN; only a received status answer can yield
     * ABSENT, PRESENT or PRESENT_INACTIVE.
     */
    public synchronized int getCardState() {
        int state = CARD_STATE_ABSENT;
        CCIDStatusCmd statusCmd = new CCIDStatusCmd();
        if (this.sendCCID(statusCmd.bytes())) {
            try {
                CCIDStatusResponse status = new CCIDStatusResponse(this.receiveCCID());
                /* order is important below */
                if (status.cardRemoved())
                    state = CARD_STATE_ABSENT;
                else if (status.cardPowered())
                    state = CARD_STATE_PRESENT;
                else if (status.cardInserted())
                    state = CARD_STATE_PRESENT_INACTIVE;
                else state = CARD_STATE_UNKNOWN;
            } catch (IOException e) {
                Log.w(TAG, ObjName + "getCardState "
                    + String.format("Failed to receive CCID status: %s", e.getMessage()));
                state = CARD_STATE_UNKNOWN;
            }
        } else state = CARD_STATE_UNKNOWN;
        return state;
    }
    
    public int getProtocol() {
        return this.protocol;
    }
    
    @Override
    public boolean sendCCID(byte[] packet) {
        return this.sendCCID(packet, packet.length);
    }

    @Override
    public boolean sendCCID(byte[] buffer, int length) {
        
        // The packet is split into chunks of the endpoint's maximum packet size, each sent with a
        // 4-second timeout; for example, with 64-byte packets a 150-byte command goes out as 64,
        // 64 and 22 bytes.
        int countMaxChunk = this.bulkOut.getMaxPacketSize();
        int countRemaining = length;
        int countSent = 0;
        
        do {
            int countInChunkToSend = countRemaining > countMaxChunk ?
                countMaxChunk : countRemaining;
            
            byte[] chunk = Arrays.copyOfRange(buffer, countSent, 
                countSent + countInChunkToSend);
            
            int countSending = this.connection.bulkTransfer(this.bulkOut, chunk, chunk.length, 4000);
            // A failed transfer stops sending and the method returns false, because bytes remain;
            // a short transfer advances by the count actually sent, so the next chunk starts at
            // the first unsent byte.
            if (countSending == -1) {
                Log.w(TAG, ObjName + "sendCCID Bulk Transfer (out) failed");
                break;
            } else {
                countRemaining -= countSending;
                countSent += countSending;
            }
        } while (countRemaining > 0);
        
        // For length 0 the do loop still makes one empty transfer, and the method returns true.
        return countRemaining == 0;
    }

    /**
     * Reads until a whole CCID message is in: the 10-byte header plus the payload length from
     * header bytes 1 to 4, least significant first. It returns null if a read fails before all
     * expected bytes have arrived.
     */
    @Override
    public byte[] receiveCCID() {
        
        byte[] response = new byte[0];
        // At first only the 10-byte header is expected; the payload length is added once at least
        // 5 bytes have been collected.
        int countRemaining = 10;
        boolean payloadSizeUnknown = true;
        
        int countMaxPacketSize = this.bulkIn.getMaxPacketSize();
        byte[] chunk = new byte[countMaxPacketSize];
        do {
            int chunkSize = this.connection.bulkTransfer(this.bulkIn, chunk, 
                countMaxPacketSize, 4000);
            if (chunkSize == -1) {
                Log.w(TAG, ObjName + "receiveCCID Bulk Transfer (in) failed");
                break;
            } else {
                // Each successful read, including a zero-length one, is reported to CCIDCmd before
                // its bytes are appended.
                CCIDCmd.receivedResponseToLastCommand();
                int responseLength = response.length;
                response = Arrays.copyOf(response, response.length + chunkSize);
                System.arraycopy(chunk, 0, response, responseLength, chunkSize);
                
                // Example: header bytes 1 to 4 of 12 00 00 00 give 18, so 10 + 18 = 28 bytes are
                // expected; a single 64-byte read returning 28 bytes brings the remainder to 0.
                if (payloadSizeUnknown && response.length >= 5) {
                    int countPayload = (response[4] & 0xff) << 24 | 
                        (response[3] & 0xff) << 16 | (response[2] & 0xff) << 8 | (response[1] & 0xff);
                    countRemaining += countPayload;
                    payloadSizeUnknown = false;
                }
                
                // A read longer than the remainder drives countRemaining below zero; that also
                // ends the loop, and the check below treats the message as complete.
                countRemaining -= chunkSize;
                
                /*
                 * test for USB transfer is complete based on payload size and 
                 * receiving a packet smaller than the MAX packet size.
                 * (if Rx total <= MAX_PACKET_SIZE and partial packet is received, 
                 * the transfer is complete)
                 */
                
                /*
                 * If transfer reached the MAX_PACKET_SIZE boundary of the 
                 * USB interface, then we are waiting for final notification.
                 * We will get that notification if we perform another read
                 * before releasing the CCID receipt access.  
                 * However, if timeout occurs here, we still get all the data
                 * which is sufficient to continue.
                 * If we don't do this here, the USB interface will show
                 * blocked requests.
                 */
                if (countRemaining == 0 && chunkSize == countMaxPacketSize) {
                    byte[] tmpBytes = new byte[countMaxPacketSize];
                    this.connection.bulkTransfer(this.bulkIn, tmpBytes, countMaxPacketSize, 4000);
                }
            }
        } while (countRemaining > 0);
        
        // An incomplete message is dropped, so callers get null rather than a truncated header or
        // payload.
        if (countRemaining > 0) {
            Log.w(TAG, ObjName + "receiveCCID "
                + String.format("Aborting Rx after receiving %d (expected %d more)",
                response.length, countRemaining));
            response = null;
        }
        
        return response;
    }
}
