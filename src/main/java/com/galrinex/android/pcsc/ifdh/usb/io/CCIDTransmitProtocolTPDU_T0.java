/*
 * Sends an APDU to a T=0 card as a TPDU in a single CCID exchange. The command is cut to its TPDU
 * form and sent, and replies are read until the reader stops asking for more time. The reply
 * payload is then copied into the caller's buffer, and rx_length[0] is set and true returned only
 * when it fits.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;
import com.galrinex.android.pcsc.type.ApduCase;

import java.io.IOException;
import java.util.Arrays;

public class CCIDTransmitProtocolTPDU_T0 extends CCIDTransmitProtocol
{
  private static final String TAG = "galriNex";
  private static final String ObjName = "CCIDTransmitProtocolTPDU_T0::";

  public CCIDTransmitProtocolTPDU_T0 (CCIDSendReceiveInterface txrx, AtrParse ATR, CCIDClassDescriptor descriptor) throws IOException
  {
    super(ATR, txrx, descriptor);
  }
  
  @Override
  public boolean transmitApdu (byte[] tx_buffer, int[] rx_length, byte[] rx_buffer)
  {
    // For a short case 4 APDU such as 00 A4 04 00 02 3F 00 00, the trailing Le byte is dropped
    // below, leaving 7 bytes; an extended case 4 APDU loses two bytes.
    ApduCase apdu = new ApduCase (tx_buffer);

    //
    //  The TPDU includes the APDU but without any trailing fields for
    //  the length of the response of a case 4 APDU.  Remove those
    //  fields if present.  For other cases, leave the TPDU as-is.
    //
    int tpduLength = apdu.isCase (4) ? tx_buffer.length - (apdu.isExtendedCase () ? 2 : 1) : tx_buffer.length;
    
    //
    //  Only the actual command bytes will be included in the transmitted TPDU.
    //
    byte[] tpdu = Arrays.copyOf (tx_buffer, tpduLength);

    try
    {
      CCIDCardCmd cardCmd = new CCIDCardCmd (tpdu);
      
      if (comm.sendCCID(cardCmd.bytes()))
      {
        CCIDDataResponse receivedPacket;

        do
        {
          receivedPacket = new CCIDDataResponse (comm.receiveCCID());
          
          // Error replies are logged, but only a card removal ends the call here; any other error
          // leaves the loop and falls through to the payload check.
          if (!(receivedPacket.noError() || receivedPacket.timeExtensionRequest()))
          {
            Log.w (TAG, ObjName + "transmitApdu " + String.format ("%s", receivedPacket.toString ()));

            if (receivedPacket.cardRemoved ())
            {
              return false;
            }
          }
        } while (receivedPacket.timeExtensionRequest());

        byte[] response = receivedPacket.payload();

        // A missing payload is logged and yields false, leaving rx_length untouched.
        if (response == null)
        {
          Log.w (TAG, ObjName + "transmitApdu a card communications error occured.");
        }
        else if (response.length > rx_buffer.length)
        {
          // An oversized reply is not truncated; the call returns false and rx_buffer is left as
          // it was.
          Log.e (TAG, ObjName + "transmitApdu " + String.format ("Buffer is too small (%d) to hold (%d)", rx_buffer.length, response.length));
        }
        else
        {
          System.arraycopy(response, 0, rx_buffer, 0, response.length);

          rx_length [0] = response.length;

          return true;
        }
      }
    }
    catch (IOException e)
    {
      // Send or receive failures are logged and reported as false instead of being thrown to the
      // caller.
      Log.w (TAG, ObjName + "transmitApdu " + String.format ("Error receiving from reader: %s", e.getMessage ()));
    }

    return false;
  }
}
