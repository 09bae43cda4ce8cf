/*
 * Loads vendor and product ID pairs from the device_filter_usb XML resource at construction, then
 * answers membership queries by scanning the list in order. Each usb-device element adds a pair. A
 * parse or I/O error is printed and ends reading, but the pairs read up to that point are kept.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UsbDeviceList {

    private List<int[]> list;

    public UsbDeviceList(Context context) {

        this.list = new ArrayList<int[]>();

        int vendorID;
        int productID;

        XmlResourceParser xpp = context.getResources().getXml(R.xml.device_filter_usb);
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("usb-device")) {
                        // Attributes are read by position, not by name: the first attribute
                        // becomes the vendor ID and the second the product ID, with 0 when a value
                        // is missing or not an integer.
                        vendorID = xpp.getAttributeIntValue(0, 0);
                        productID = xpp.getAttributeIntValue(1, 0);
                        this.list.add(new int[] {vendorID, productID});
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        xpp.close();
    }

    /**
     * Returns true at the first entry where both IDs match; duplicate entries change nothing.
     */
    public boolean has(int vendorID, int productID) {
        boolean has = false;
        for (int[] item : this.list) {
            if (item[0] == vendorID && item[1] == productID) {
                has = true;
                break;
            }
        }
        return has;
    }
}
