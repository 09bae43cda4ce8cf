/*
 * Builds UsbReaderID on a fake device and connection whose device descriptor and string
 * descriptors are supplied by the test. It checks how product, manufacturer and serial number are
 * chosen: from the id tables when the device has no strings, and from the device strings
 * otherwise, except for one branded id pair. A serial with no letter or digit is written as hex.
 * It also checks which ids are flagged as mishandling PPS.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UsbReaderIDTest {

    /** A reader with these ids whose string descriptors 1, 2 and 3 are these texts; null or left out: none (index 0). */
    private static UsbReaderID reader(int vendor, int product, String... strings) {
        // The serial reader hands back an empty serial; the names come from the string descriptors
        // served below.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/009", vendor, product, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[0], "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        UsbDeviceConnection connection = new UsbDeviceConnection(device) {
            @Override
            public byte[] getRawDescriptors() {
                // Bytes 14, 15 and 16 of the 18-byte device descriptor hold the manufacturer,
                // product and serial string indexes. strings[i] gets index i + 1, and a null or
                // missing entry leaves 0, meaning no string.
                byte[] descriptor = new byte[18];
                for (int i = 0; i < strings.length; i++) {
                    descriptor[14 + i] = (byte) (strings[i] == null ? 0 : i + 1);
                }
                return descriptor;
            }

            @Override
            public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
                // The string index is the low byte of the request value; index 0 asks for the
                // language list.
                int string = value & 0xFF;
                // Descriptor 0 lists the languages: US English.
                byte[] text = string == 0 ? new byte[] {0x09, 0x04} : strings[string - 1].getBytes(StandardCharsets.UTF_16LE);
                // String descriptor layout: total length, type 3, then the text in UTF-16LE; for
                // "-" this gives 04 03 2D 00.
                buffer[0] = (byte) (text.length + 2);
                buffer[1] = 3;
                System.arraycopy(text, 0, buffer, 2, text.length);
                return text.length + 2;
            }
        };
        return new UsbReaderID(device, connection);
    }

    @Test
    public void namesFallBackToTheIdTables() {
        // With no strings, both product and manufacturer come from the vendor table.
        UsbReaderID feitian = reader(0x096E, 0x0001);
        assertEquals("Feitian", feitian.product());
        assertEquals("Feitian", feitian.manufacturer());
        // Without a serial string, the serial number is empty.
        assertEquals("", feitian.serialNumber());
        UsbReaderID acs = reader(0x072F, 0x90CC);
        assertEquals("ACS ACR38", acs.product());
        assertTrue(acs.isKnownToMishandlePPS());
        assertEquals("unknown", reader(0x1234, 1).manufacturer());
        assertFalse(feitian.isKnownToMishandlePPS());
    }

    @Test
    public void deviceStringsWinExceptForTheBrandedIds() {
        UsbReaderID plain = reader(0x096E, 0x0001, "Maker", "Reader 9", "A-1 b");
        assertEquals("Reader 9", plain.product());
        assertEquals("Maker", plain.manufacturer());
        // The hyphen is dropped from the device serial, while the space stays.
        assertEquals("A1 b", plain.serialNumber());
        UsbReaderID branded = reader(0x096E, 0x0619, "Maker", "Reader 9", "1");
        // For this id pair, fixed names replace the device's product and manufacturer strings.
        assertEquals("galriNex 301MP", branded.product());
        assertEquals("Biometric Associates, LP", branded.manufacturer());
    }

    @Test
    public void serialWithoutLettersOrDigitsBecomesHex() {
        // The serial "-" has no letter or digit, so the whole string descriptor 04 03 2D 00 is
        // written out as hex.
        assertEquals("04032D00", reader(0x096E, 0x0619, "M", "P", "-").serialNumber());
    }
}
