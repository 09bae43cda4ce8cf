package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Product name, manufacturer and serial number of an attached reader.
 */
public class VendorDescription implements Parcelable {

	/**
	 * Constructor
	 * 
	 * @param product Product name of the reader.
	 * @param manufacturer Manufacturer of the reader.
	 * @param serialNumber Serial number of the reader, or its address for a wireless reader.
	 */
	public VendorDescription(String product, String manufacturer, String serialNumber) {
		this.product = product;
		this.manufacturer = manufacturer;
		this.serialNumber = serialNumber;
	}

	/** 
	 * Constructor to recover parcelled instance
	 * 
	 * @param source The parcelled vendor description.
	 */
	public VendorDescription(Parcel source) {
		readFromParcel(source);
	}

	@Override
	/**
	 * Standard Parcelable interface
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable interface. Reads the three strings in the order writeToParcel writes them.
	 */
	public void readFromParcel(Parcel source) {
		this.product = source.readString();
		this.manufacturer = source.readString();
		this.serialNumber = source.readString();
	}

	@Override
	/**
	 * Standard Parcelable interface
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(product);
		dest.writeString(manufacturer);
		dest.writeString(serialNumber);
	}

	public static final Parcelable.Creator<VendorDescription> CREATOR = new Parcelable.Creator<VendorDescription>() {
		@Override
		public VendorDescription createFromParcel(Parcel source) {
			return new VendorDescription(source);
		}

		@Override
		public VendorDescription[] newArray(int size) {
			return new VendorDescription[size];
		}
	};

	public String product;
	public String manufacturer;
	public String serialNumber;
}
