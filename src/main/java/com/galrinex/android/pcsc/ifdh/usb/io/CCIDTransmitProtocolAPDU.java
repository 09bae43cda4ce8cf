package com.galrinex.android.pcsc.ifdh.usb.io;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;
import com.galrinex.android.pcsc.type.ApduCase;

import java.io.IOException;
import java.util.Arrays;

/**
 * Exchanges whole APDUs with the reader. Extended-case commands are split into chunks sized from
 * the class descriptor's maximum message length.
 */
public class CCIDTransmitProtocolAPDU extends CCIDTransmitProtocol
{
  private static final String TAG = "galriNex";
  private static final String ObjName = "CCIDTransmitProtocolAPDU::";

  public CCIDTransmitProtocolAPDU (CCIDSendReceiveInterface txrx, AtrParse ATR, CCIDClassDescriptor descriptor) throws IOException
  {
    super(ATR, txrx, descriptor);
  }
  
  @Override
  public boolean transmitApdu (byte[] tx_buffer, int[] rx_length, byte[] rx_buffer)
  {
    boolean result = false;
    
    try
    {
      // ApduCase picks the short or extended path. IOExceptions from either path are logged and
      // reported as false.
      ApduCase apdu = new ApduCase (tx_buffer);
      //
      //  Examine the APDU case to determine the appropriate sub-protocol
      //  to use.
      //
      if (apdu.isExtendedCase())
      {
        result = transmitApduExtended (tx_buffer, rx_length, rx_buffer);
      }
      else
      {
        result = transmitApduShort (tx_buffer, rx_length, rx_buffer);
      }
    }
    catch (IOException e)
    {
      Log.w (TAG, ObjName + "transmitApdu " + String.format ("Error transacting with reader: %s", e.getMessage ()));
    }
    
    return result;
  }
  
  //
  //  Transmit a short APDU to the connected reader over CCID using the
  //  subset of APDU features supported by such.
  //
  public boolean transmitApduShort (byte[] tx_buffer, int[] rx_length, byte[] rx_buffer) throws IOException
  {
    boolean result = false;
    CCIDCardCmd cardCmd = new CCIDCardCmd (tx_buffer);
    
    if (comm.sendCCID (cardCmd.bytes()))
    {
      CCIDDataResponse receivedPacket;

      // Time extension replies repeat only the receive; the command is not sent again.
      do
      {
        receivedPacket = new CCIDDataResponse(comm.receiveCCID());
      } while (receivedPacket.timeExtensionRequest());
      
      // A response too large for rx_buffer leaves both rx_buffer and rx_length untouched and
      // returns false.
      if (receivedPacket.noError ())
      {
        byte[] response = receivedPacket.payload();

        if (response == null)
        {
          Log.w (TAG, ObjName + "transmitApduShort a card communications error occured.");
        }
        else if (response.length > rx_buffer.length)
        {
          Log.e (TAG, ObjName + "transmitApduShort " + String.format ("Buffer is too small (%d) to hold (%d)", rx_buffer.length, response.length));
        }
        else
        {
          System.arraycopy(response, 0, rx_buffer, 0, response.length);

          rx_length [0] = response.length;
          result = true;
        }
      }
      else if (!receivedPacket.cardRemoved())
      {
        Log.w (TAG, ObjName + "transmitApduShort " + String.format ("CCID error: %s", receivedPacket.toString ()));
      }
    }

    return result;
  }

  //
  //  Transmit an extended APDU to the connected reader over CCID.
  //
  public boolean transmitApduExtended (byte[] tx_buffer, int[] rx_length, byte[] rx_buffer) throws IOException
  {
    //
    //  Prepare to transmit one or more APDUs to the card in order to
    //  effect a single extended APDU.  The transmitted header byte
    //  will indicate which packet is being sent and if more follows.
    //
    int countTxSent = 0;
    int countTxRemaining = tx_buffer.length;
    int countRx = 0; int maxLengthCCID = descriptor.maxCCIDMessageLength ();
    // Each CCID message spends 10 bytes on its header, so a chunk carries the maximum minus 10.
    // For example, a maximum of 271 gives 261-byte chunks.
    int maxChunkSize = maxLengthCCID - 10;

    while (true)
    {
      byte chunk[];

      boolean more = (countTxRemaining > maxChunkSize);
      int chunkSize = more ? maxChunkSize : countTxRemaining;

      chunk = Arrays.copyOfRange (tx_buffer, countTxSent, countTxSent + chunkSize);
      
      CCIDCardCmd cardCmd = new CCIDCardCmd (chunk);
      
      // The first chunk is BEGINS, or ONLY when everything fits. Later chunks are CONTINUES, and
      // the final one is ENDS.
      cardCmd.setExtendedCaseStep ((countTxSent == 0) ?
          (more ? CCIDCardCmd.STEP.BEGINS : CCIDCardCmd.STEP.ONLY) :
          (more ? CCIDCardCmd.STEP.CONTINUES : CCIDCardCmd.STEP.ENDS));
      
      //
      //  Send the current command, then keep requesting response data
      //  for as long as the reader has more of it.
      //
      while (true)
      {
        if (!comm.sendCCID(cardCmd.bytes()))
        {
          return false;
        }

        CCIDDataResponse receivedPacket;
        
        do
        {
          receivedPacket = new CCIDDataResponse(comm.receiveCCID());
        } while (receivedPacket.timeExtensionRequest());
        
        if (!receivedPacket.noError())
        {
          if (!receivedPacket.cardRemoved())
          {
            Log.w (TAG, ObjName + "transmitApduExtended " + String.format ("CCID error: %s", receivedPacket.toString ()));
          }
          return false;
        }

        // Counters advance only after the reader answers without error. RX_MORE commands carry no
        // payload, so they leave the counters unchanged.
        if (cardCmd.hasPayload ())
        {
          countTxRemaining -= cardCmd.payloadLength ();
          countTxSent += cardCmd.payloadLength ();
        }

        // Leaving the inner loop builds the next chunk starting at countTxSent.
        if (receivedPacket.isRequestToContinueAPDU())
        {
          //
          //  Still more APDU data to send.
          //
          break;
        }

        // On this path rx_length keeps whatever value it already had.
        if (!receivedPacket.hasData ())
        {
          //  If there is no data and no error, then that must mean that
          //  the previously transmitted APDU generated no response.
          return true;
        }
        
        int payloadLength = receivedPacket.dataLength();
        // Returns false here, but data copied in earlier rounds stays in rx_buffer and rx_length.
        if (countRx + payloadLength > rx_buffer.length)
        {
          //
          //  insufficient input buffer space for the incoming data
          return false;
        }
        
        //
        //  Copy the received data back to the caller.
        //
        byte[] payload = receivedPacket.payload();
        System.arraycopy(payload, 0, rx_buffer, countRx, payloadLength);
        countRx += payloadLength;

        //
        //  Adjust the length that is returned to the caller.
        //
        rx_length [0] = countRx;

        // A reply exactly one chunk long is treated as a sign that more data follows, even without
        // the flag. With 261-byte chunks, a 261-byte reply triggers another RX_MORE request.
        if (receivedPacket.moreResponseDataExpected() || (payloadLength == maxChunkSize))
        {
          //
          //  Maximum chunk size was received.  Perform a Rx of the
          //  payload so that the Rx MORE step is exercised - looping again.
          //
          cardCmd = new CCIDCardCmd ((byte[])null);
          cardCmd.setExtendedCaseStep (CCIDCardCmd.STEP.RX_MORE);
          
          continue;
        }

        //
        //  Apparently the last chunk of response data was received.
        //
        return true;
      }
    }
  }
}
