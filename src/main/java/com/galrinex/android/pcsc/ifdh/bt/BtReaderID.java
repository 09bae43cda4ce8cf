package com.galrinex.android.pcsc.ifdh.bt;

import com.galrinex.android.pcsc.type.ReaderID;

/**
 * Identity of the connected Bluetooth reader; its serial number is the reader's address.
 */
public class BtReaderID implements ReaderID {
	private String product;
	private String manufacturer;
	private String serialNumber;

	public BtReaderID(String product, String manufacturer, String serialNumber) {
		this.product = product;
		this.manufacturer = manufacturer;
		this.serialNumber = serialNumber;
	}

	@Override
	public String product() {
		return product;
	}

	@Override
	public String manufacturer() {
		return manufacturer;
	}

	@Override
	public String serialNumber() {
		return serialNumber;
	}
}
