package com.galrinex.android.pcsc.ifdh.usb.io;

/**
 * The bulk pipe to a CCID reader.
 */
public interface CCIDSendReceiveInterface {
  boolean sendCCID (byte[] packet);
  boolean sendCCID (byte[] buffer, int length);
  /** Returns one whole CCID message, or null when it could not be received. */
  byte[] receiveCCID ();
}
