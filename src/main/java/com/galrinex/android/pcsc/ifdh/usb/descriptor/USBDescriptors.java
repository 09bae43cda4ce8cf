/*
 * Splits a buffer of concatenated USB descriptors, each starting with its length and type bytes.
 * It keeps copies of the device block (type 0x01) and the CCID class block (type 0x21) and wraps
 * each on demand.
 */
package com.galrinex.android.pcsc.ifdh.usb.descriptor;

import java.io.IOException;
import java.util.Arrays;

public class USBDescriptors
{
  private byte[] device;
  private byte[] ccid;
  
  public USBDescriptors (byte[] allRawDescriptorBytes)
  {
    byte[] descriptor = allRawDescriptorBytes;
    
    while (descriptor.length > 2)
    {
      int type;
      int blockLength = descriptor [0] & 0xff;

      // A zero length would never advance the walk and a length past the end would overrun it, so
      // either one stops parsing.
      if (blockLength < 2 || blockLength > descriptor.length)
      {
        break;
      }

      type = descriptor [1] & 0xff;
      switch (type)
      {
      case 0x01:
        device = Arrays.copyOf(descriptor,  blockLength);
        break;
      case 0x21:
        ccid = Arrays.copyOf(descriptor,  blockLength);
        break;
      default:
        break;
      }
      
      descriptor = Arrays.copyOfRange(descriptor, blockLength, descriptor.length);
    }
  }

  public CCIDClassDescriptor ccidDescriptor (boolean mustAvoidPPS) throws IOException
  {
    return ccid == null ? null : new CCIDClassDescriptor (ccid, mustAvoidPPS);
  }
  
  public USBDeviceDescriptor deviceDescriptor () throws IOException
  {
    return device == null ? null : new USBDeviceDescriptor (device);
  }
}
