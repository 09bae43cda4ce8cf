/*
 * Wraps a USB device descriptor block, rejecting any array shorter than 18 bytes and keeping the
 * given array itself.
 */
package com.galrinex.android.pcsc.ifdh.usb.descriptor;

import java.io.IOException;

public class USBDeviceDescriptor
{
  private byte[] bytes;

  public USBDeviceDescriptor (byte[] device) throws IOException
  {
    if (device.length < 18)
    {
      throw new IOException ("Device Description must be 18 bytes in length.  Was: " + device.length);
    }
    
    bytes = device;
  }
}
