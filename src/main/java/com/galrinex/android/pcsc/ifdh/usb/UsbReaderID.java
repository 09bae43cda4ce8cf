/*
 * Builds a reader identity from a USB device. The constructor reads the vendor and product IDs,
 * then uses GET_DESCRIPTOR control transfers to fetch the manufacturer, product and serial-number
 * strings, decoding each as UTF-16LE. product() and manufacturer() choose, in order, a fixed name
 * for two hard-coded vendor/product pairs, the string the device reported, or a lookup table keyed
 * by vendor and product ID. isKnownToMishandlePPS flags readers by vendor ID alone, and bytesToHex
 * supplies the serial-number fallback.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.galrinex.android.pcsc.type.ReaderID;

import java.io.UnsupportedEncodingException;

public class UsbReaderID implements ReaderID {

    /**
     * WaitForReaderStateChange.validateReader compares each UsbInterface class with this value to
     * recognise a reader.
     */
    public static final int USB_SMART_CARD_INTERFACE_CLASS    = 11;  //0x0B;
    public static final int USB_SMART_CARD_INTERFACE_PROTOCOL = 0;  //0x00;

	private static int USB_LANG_ENGLISH = 0x0409; // US English language ID
	private static final int LIBUSB_DT_STRING = 0x03;

    private static final int STD_USB_REQUEST_GET_DESCRIPTOR = 0x06;

	private String mManufacturer;
    private String mProduct;
    private String mSerialNumber;

    private int vendorID;
    private int productID;

	public UsbReaderID(UsbDevice device, UsbDeviceConnection connection) {

		vendorID = device.getVendorId();
		productID = device.getProductId();
		
		// getRawDescriptors begins with the device descriptor, so fixed offsets into this array
		// address that descriptor's fields.
		byte[] rawDescs = connection.getRawDescriptors();

		// The three fields start as empty strings so they stay non-null if a transfer fails or
		// decoding throws. product() and manufacturer() call isEmpty on them without a null check.
		mManufacturer = "";

		mProduct      = "";

		mSerialNumber = "";

        try {
            // One buffer is reused for all three transfers. Each decode reads only the byte count
            // just returned, so bytes left over from a longer earlier string are ignored.
            byte[] buffer = new byte[255];

            // string descriptor indices from the device descriptor
            int manufacturerID = rawDescs[14];
            int productNameID = rawDescs[15];
            int serialNumID = rawDescs[16];
            // Each transfer returns a byte count, or a negative value if the transfer fails, and
            // the length >= 2 tests reject the failure case. In wValue the descriptor type sits in
            // the high byte and the string index in the low byte, so index 2 becomes 0x0302.
            // wIndex carries the language ID.
            int length;

            // 0x80: standard request, device to host
            length = connection.controlTransfer(0x80,
                                                STD_USB_REQUEST_GET_DESCRIPTOR, 
                                                (LIBUSB_DT_STRING << 8) | manufacturerID, USB_LANG_ENGLISH,
                                                buffer, 0xFF, 0);
            // Index 0 means the device has no such string (descriptor 0 is the language table).
            if (manufacturerID != 0 && length >= 2) {
                // A string descriptor is a length byte and a type byte followed by UTF-16LE text,
                // so decoding skips two bytes. For example, "AB" arrives as 6 bytes and is decoded
                // from the last 4.
                mManufacturer = new String(buffer, 2, length - 2, "UTF-16LE");
            }


            length = connection.controlTransfer(0x80,
                                                STD_USB_REQUEST_GET_DESCRIPTOR, 
                                                (LIBUSB_DT_STRING << 8) | productNameID, USB_LANG_ENGLISH,
                                                buffer, 0xFF, 0);
            if (productNameID != 0 && length >= 2) {
                mProduct = new String(buffer, 2, length - 2, "UTF-16LE");
            }

            String serialNumString = "";
            length = connection.controlTransfer(0x80,
                                                STD_USB_REQUEST_GET_DESCRIPTOR, 
                                                (LIBUSB_DT_STRING << 8) | serialNumID, USB_LANG_ENGLISH,
                                                buffer, 0xFF, 0);
            if (serialNumID != 0 && length >= 2) {
                serialNumString = new String(buffer, 2, length - 2, "UTF-16LE");
                // Characters other than letters, digits and spaces are stripped from the serial,
                // so "AB-12" becomes "AB12".
                if (serialNumString.matches("[A-Za-z0-9 ]") == false) {
                serialNumString = serialNumString.replaceAll("[^A-Za-z0-9 ]", "");
                    if (serialNumString.isEmpty() == true) {
                        // If nothing is left, the whole descriptor as received is hex-encoded,
                        // including its two header bytes. A 10-byte descriptor gives 20 hex
                        // digits.
                        serialNumString = bytesToHex(buffer, length);
                    }
                }
            }
            mSerialNumber = serialNumString;

        } catch (UnsupportedEncodingException e) {
            // After a decoding failure, any field not yet assigned keeps its empty string.
            // mSerialNumber is only assigned at the end, so it stays empty.
            e.printStackTrace();
        }
	}

	/**
	 * Checks in priority order: the fixed name for the two hard-coded pairs, then the device's
	 * product string, then productNameFromID. It never returns null.
	 */
	@Override
	public String product() {
        String ret;

        // Vendor 0x096E with product 0x0619 or 0x061C gets a fixed name, which takes priority over
        // whatever the device reports.
        if (vendorID == 0x096E && ((productID == 0x0619) || (productID == 0x061C))) {
            ret = "galriNex 301MP";
        } else if (mProduct.isEmpty() == false) {
            ret = mProduct;
        } else {
            ret = productNameFromID();
        }
		return ret;
	}

	/**
	 * Uses the same priority as product(), with the same vendor/product pairs, falling back to the
	 * manufacturer string and then manufacturerNameFromID.
	 */
	@Override
	public String manufacturer() {
        String ret;

        if (vendorID == 0x096E && ((productID == 0x0619) || (productID == 0x061C))) {
            ret = "Biometric Associates, LP";
        } else if (mManufacturer.isEmpty() == false) {
            ret = mManufacturer;
        } else {
            ret = manufacturerNameFromID();
        }
		return ret;
	}

	@Override
	public String serialNumber() {
        return mSerialNumber;
	}

    /**
     * Looks up a fallback manufacturer name from the vendor ID alone. Two vendor IDs map to the
     * same name, and any unlisted ID gives "unknown".
     */
    private String manufacturerNameFromID() {
        String ret;

        switch(vendorID) {
            case 0x096E:
                ret = "Feitian";
                break;

            case 0x04E6:
                ret = "Identive";
                break;
            case 0x05C6:
                ret = "Identive";
                break;

            case 0x072F:
                ret = "ACS";
                break;

            case 0x08C3:
                ret = "Precise Biometrics";
                break;

            default:
                ret = "unknown";
                break;
        }
        return ret;
    }

    /**
     * Looks up a fallback product name from the vendor ID and then the product ID. A listed vendor
     * with an unlisted product gets that vendor's generic name; for example, vendor 0x072F with
     * product 0x1234 does. An unlisted vendor gives "unknown".
     */
    private String productNameFromID() {
        String ret;

        switch(vendorID) {
            case 0x096E:
                switch(productID) {
                    case 0x0619:	ret = "galriNex 301MP";						break;
                    case 0x061C:	ret = "galriNex 301MP";						break;
                    default:		ret = "Feitian";
                }
                break;

            case 0x072F:
                switch(productID) {
                    case 0x90CC:	ret = "ACS ACR38";	break;
                    default:		ret = "ACS";
                }
                break;

            case 0x04E6:
                switch(productID) {
                    case 0x5410:    ret = "Identive Cloud 2910 R Standard USB";        break;
                    default:        ret = "Identive";
                }
                break;

            case 0x05C6:
                switch(productID) {
                    case 0x904C:    ret = "Identive Cloud 2910 R micro USB";        break;
                    default:        ret = "Identive";
                }
                break;

            case 0x08C3:
                switch(productID) {
                    case 0x0706:	ret = "Tactivo mini for iOS";			break;
                    case 0x0707:	ret = "Tactivo mini for Android";		break;
                    case 0x0708:	ret = "Tactivo Mobile Eval Kit";		break;
                    default:		ret = "Precise Biometrics";
                }
                break;

            default:
                ret = "unknown";
                break;
        }
		return ret;
    }

    /**
     * Returns true only for vendor IDs 0x08C3 and 0x072F, whatever the product ID. Every other
     * vendor returns false.
     */
    public boolean isKnownToMishandlePPS() {
        boolean ret = false;
        switch(vendorID) {
            case 0x08C3: // Precise Biometrics
                ret = true;
                break;
            case 0x072F: // ACS
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Digit table indexed by a 4-bit value from 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Encodes the first length bytes as two uppercase hex digits each, high nibble first; {0x01,
     * (byte) 0xA5} gives "01A5". Masking with 0xFF maps negative Java bytes into 0..255, which
     * keeps both nibble indexes within 0..15. length must not exceed bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int length) {
        char[] hexChars = new char[length * 2];
        for ( int j = 0; j < length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
