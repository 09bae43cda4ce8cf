/*
 * Reads protocol support, automatic-feature flags and size limits out of the raw bytes of a USB
 * CCID class descriptor at fixed offsets. The transmit protocol classes query it to decide whether
 * to send SET PARAMETERS, whether to try a manual PPS exchange and how large each CCID message may
 * be.
 */
package com.galrinex.android.pcsc.ifdh.usb.descriptor;

import java.io.IOException;

public class CCIDClassDescriptor
{
  private static final String TAG = "galriNex";

  private boolean readerKnownToMishandlePPS;
  private byte[] descriptor;

  public CCIDClassDescriptor (byte[] bytes, boolean mustAvoidPPS) throws IOException
  {
    this.readerKnownToMishandlePPS = mustAvoidPPS;
    
    // Arrays shorter than 54 bytes are rejected and longer ones are kept whole, so every offset
    // read below stays in range.
    if (bytes.length < 54)
    {
      throw new IOException ("CCID Class Description must be 54 bytes in length.  Was: " + bytes.length);
    }

    descriptor = bytes;
  }

  
  public boolean supportsT0 ()
  {
    return (descriptor [6] & 0x01) != 0;
  }

  public boolean supportsT1 ()
  {
    return (descriptor [6] & 0x02) != 0;
  }

  public int maxIFSD ()
  {
    // Bytes 28 to 31 are joined low byte first; for example FE 00 00 00 gives 254.
    return ((descriptor [28] & 0xff) | (descriptor [29 ] & 0xff) << 8 | (descriptor [30] & 0xff) << 16 | (descriptor [31] & 0xff) << 24);
  }

  public boolean supportsAutoVoltage ()
  {
    return (descriptor [40] & 0x08) != 0;
  }

  public boolean requiresParameterSettingsFromHost ()
  {
    // True only when neither bit 0x02 nor bit 0x40 of byte 40 is set.
    return !(supportsAutoParametersOnATR () || supportsAutoParameterNegotiation ());
  }
  
  public boolean supportsAutoParametersOnATR ()
  {
    return (descriptor [40] & 0x02) != 0;
  }

  public boolean supportsAutoResetOnInsertion ()
  {
    return (descriptor [40] & 0x04) != 0;
  }

  public boolean supportsAutoBaudRateOnHostParameters ()
  {
    return (descriptor [40] & 0x20) != 0;
  }

  public boolean supportsAutoParameterNegotiation ()
  {
    return (descriptor [40] & 0x40) != 0;
  }

  public boolean supportsAutoPPS ()
  {
    return (descriptor [40] & 0x80) != 0;
  }

  public boolean canAcceptManualPPS ()
  {
    // Needs no PPS veto from the caller, bit 0x20 set, and both 0x40 and 0x80 clear; for example
    // byte 40 = 0xBA fails because 0x80 is set.
    return !readerKnownToMishandlePPS && supportsAutoBaudRateOnHostParameters() && ((descriptor [40] & 0xc0) == 0);
  }

  public boolean supportsAutoFirstT1_IFSD ()
  {
    return (descriptor [41] & 0x04) != 0;
  }

  public boolean supportsTPDU ()
  {
    return (descriptor [42] & 0x01) != 0;
  }

  public boolean supportsAPDU ()
  {
    // Either bit 0x02 or bit 0x04 counts, so extended case support implies APDU support here.
    return (descriptor [42] & 0x06) != 0;
  }

  public boolean supportsExtendedCaseAPDU ()
  {
    return (descriptor [42] & 0x04) != 0;
  }

  public int maxCCIDMessageLength ()
  {
    return ((descriptor [44] & 0xff) | (descriptor [45] & 0xff) << 8 | (descriptor [46] & 0xff) << 16 | (descriptor [47] & 0xff) << 24);
  }

  @Override
  public String toString ()
  {
    // APDU is tested before TPDU and character level is the fallback, so only one exchange level
    // is reported.
    String result = "CCID Support: ";

    if (supportsAPDU ())
    {
      result += "[APDU]";
      
      if (supportsExtendedCaseAPDU ())
      {
        result += "[Extended Case]";  
      }
    }
    else if (supportsTPDU ())
    {
      result += "[TPDU]";
    }
    else
    {
      result += "[Char Level]";
    }
    result += "[Max CCID command " + maxCCIDMessageLength() + "]";

    result += " AUTO: ";
    if (supportsAutoParametersOnATR ())
    {
      result += "[Params on ATR]";
    }
    if (supportsAutoResetOnInsertion ())
    {
      result += "[RESET on insert]";
    }
    if (supportsAutoBaudRateOnHostParameters ())
    {
      result += "[Baud from Host]";
    }
    if (supportsAutoParameterNegotiation ())
    {
      result += "[Full Negotiation]";
    }
    if (supportsAutoPPS ())
    {
      result += "[PPS Negotiation]";
    }
    if (supportsAutoFirstT1_IFSD ())
    {
      result += "[IFSD Request]";
    }

    return result;
  }
}
