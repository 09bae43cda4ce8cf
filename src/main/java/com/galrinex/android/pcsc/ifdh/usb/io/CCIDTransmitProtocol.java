/*
 * Base for the CCID card exchange strategies, holding the parsed ATR, the reader link and the
 * reader's class descriptor. Its constructor prepares the card link before any APDU is sent. When
 * the descriptor says the reader will not set parameters itself, it first sends SET PARAMETERS
 * built from the ATR and fails construction if there is no valid reply. It then tries a PPS
 * exchange when both reader and ATR allow it. Subclasses implement transmitApdu on the shared comm
 * and descriptor fields.
 */
package com.galrinex.android.pcsc.ifdh.usb.io;

import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.AtrParse;
import com.galrinex.android.pcsc.ifdh.usb.descriptor.CCIDClassDescriptor;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDDataResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDParametersResponse;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDCardCmd;
import com.galrinex.android.pcsc.ifdh.usb.io.tx.CCIDSetParametersCmd;

import java.io.IOException;
import java.util.Arrays;

abstract public class CCIDTransmitProtocol
{
  protected static final String TAG = "galriNex";
  protected static final String ObjName = "CCIDTransmitProtocol::";
  
  protected AtrParse atr;
  protected CCIDSendReceiveInterface comm;
  protected CCIDClassDescriptor descriptor;
  
  public CCIDTransmitProtocol (AtrParse ATR, CCIDSendReceiveInterface txrx, CCIDClassDescriptor descriptor) throws IOException
  {
    this.atr = ATR;
    this.comm = txrx;
    this.descriptor = descriptor;
    
    if (descriptor.requiresParameterSettingsFromHost())
    {
      CCIDParametersResponse response = setParameters ();
      
      if (response == null)
      {
        throw new IOException ("No response from SetParameters attempt");
      }
      else if (!response.noError())
      {
        throw new IOException (String.format ("SetParameters failed with: %s", response.toString()));
      }
    }
    
    // Runs after SET PARAMETERS so the PPS is tried on a link that is already configured; a
    // rejected PPS is only logged and does not fail construction.
    if (descriptor.canAcceptManualPPS() && ATR.canBenefitFromPPS())
    {
      performPPS ((byte)ATR.maxFIDI());
    }
  }

  protected CCIDParametersResponse setParameters ()
  {
    // Stays null when the send fails or the reply cannot be parsed, and the constructor turns that
    // into an IOException.
    CCIDParametersResponse response = null;

    CCIDSetParametersCmd paramCmd = new CCIDSetParametersCmd (atr);
    
    if (comm.sendCCID (paramCmd.bytes ()))
    {
      try
      {
        response = new CCIDParametersResponse (comm.receiveCCID ());
      }
      catch (IOException e)
      {
        Log.w (TAG, ObjName + "setParameters " + String.format ("CCID SET PARAMETERS failed: %s", e.getMessage ()));
      }
    }

    return response;
  }
  
  protected final static byte INCLUDE_PPS1_PARAMETER = (byte)0x10;
  protected boolean performPPS (byte fidi)
  {
    byte[] PPS = new byte[4];
    
    PPS [0] = (byte)0xff;
    // The low bits carry the card's current protocol, and 0x10 marks that PPS1 follows.
    PPS [1] = (byte)(atr.currentProtocol() | CCIDTransmitProtocol.INCLUDE_PPS1_PARAMETER);
    PPS [2] = fidi; 
    // The check byte is the XOR of the three bytes before it; for protocol 1 and fidi 0x96 the
    // request is FF 11 96 78.
    PPS [3] = xorBytes (PPS, 3);
    
    logBytes (PPS);
    
    try
    {
      CCIDCardCmd cardCmd = new CCIDCardCmd (PPS);

      if (comm.sendCCID (cardCmd.bytes ()))
      {
        CCIDDataResponse response = new CCIDDataResponse (comm.receiveCCID ());
  
        if (!response.cardRemoved() && response.noError())
        {
          byte[] ppsResponse = response.payload();
          if (ppsResponse != null)
          {
            logBytes (ppsResponse);
  
            // The card accepts only by echoing the request byte for byte; any difference, a
            // missing payload or an error returns false.
            boolean equals = Arrays.equals (PPS, ppsResponse);
            if (!equals)
            {
              Log.w (TAG, ObjName + "performPPS PPS Exchange for max speed was rejected.");
            }
            return equals;
          }
        }
        else
        {
          Log.w (TAG, ObjName + "performPPS " + String.format ("Reader returned error: %s", response.toString ()));
        }
      }
    }
    catch (IOException e)
    {
      Log.w (TAG, ObjName + "performPPS " + String.format ("PPS Exchange failed: %s", e.getMessage ()));
    }
    return false;
  }

  protected byte xorBytes (byte[] bytes, int length)
  {
    byte result = 0;
    
    // Walks the first length bytes from the end; a length of 0 returns 0.
    for (int i=length;i>0;)
    {
      result ^= bytes[--i];
    }

    return result;
  }
  
  protected byte xorBuffer (byte[] buffer)
  {
    return xorBytes (buffer, buffer.length);
  }

  public void logBytes (byte[] bytes)
  {
    logBytes (bytes, bytes.length);
  }

  public void logBytes (byte[] bytes, int numbytes)
  {
    String szBytes = "", szCount = "";

    if (numbytes > 0)
    {
      int limit;

      szCount = String.format ("%d ", numbytes);

      limit = numbytes;
      // Output is capped at 400 bytes with a trailing ellipsis; a count of 0 or less logs "empty"
      // instead.
      if (limit > 400)
      {
        limit = 400;
      }

      for (int j = 0; j < limit; ++j)
      {
        szBytes += String.format ("[%02x]", bytes [j]);
      }

      if (numbytes > 400)
      {
        szBytes += "...";
      }
    }
    else
    {
      szBytes = "empty";
    }
    
    Log.d (TAG, ObjName + "(" + szCount + "bytes)" + szBytes);
  }

  public abstract boolean transmitApdu (byte[] tx_buffer, int[] rx_length, byte[] rx_buffer);
}
