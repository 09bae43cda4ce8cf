/*
 * Writes Parcelable types into an Android Parcel and reads them back through their CREATOR,
 * checking which fields survive. For the licence state, validity and failure are rebuilt from the
 * stored code rather than taken from the flag passed in.
 */
package com.galrinex.android.pcsc.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be rewound before the
        // CREATOR reads.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is made before the parcel is recycled, so returning it afterwards is fine.
        parcel.recycle();
        return copy;
    }

    @Test
    public void descriptionsCrossAParcel() {
        InterfaceDescription iface = new InterfaceDescription("galriNex USB Smartcard Reader 00 00", "USB", false, true);
        // Relies on InterfaceDescription equality to cover all four constructor values.
        assertEquals(iface, roundTrip(iface, InterfaceDescription.CREATOR));
        VendorDescription vendor = roundTrip(new VendorDescription("galriNex 301MP", "Feitian", "0042"), VendorDescription.CREATOR);
        assertEquals("galriNex 301MP Feitian 0042", vendor.product + " " + vendor.manufacturer + " " + vendor.serialNumber);
    }

    @Test
    public void licenceStateIsRebuiltFromItsCode() {
        // A refused state carries its description and code through the failure object.
        PcscServiceLicenseState refused = roundTrip(new PcscServiceLicenseState(false, "no key", 1), PcscServiceLicenseState.CREATOR);
        assertFalse(refused.isValid());
        assertEquals("no key", refused.failure().description());
        assertEquals(1, refused.failure().code());
        // A valid state with a nonzero code reads back as invalid; code 0 reads back valid.
        assertFalse(roundTrip(new PcscServiceLicenseState(true, "", 2), PcscServiceLicenseState.CREATOR).isValid());
        PcscServiceLicenseState valid = roundTrip(new PcscServiceLicenseState(true, null, 0), PcscServiceLicenseState.CREATOR);
        assertTrue(valid.isValid());
        // A valid state has no failure object at all.
        assertNull(valid.failure());
    }
}
