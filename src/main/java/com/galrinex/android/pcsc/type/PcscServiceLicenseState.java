/*
 * Parcelable license status carrying a failure message and code. Only the message and code cross
 * the parcel, and validity is rebuilt on read as code 0. So a state built as valid with a nonzero
 * code arrives as invalid. failure wraps both values only for an invalid state.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class PcscServiceLicenseState implements Parcelable {
	public PcscServiceLicenseState() {
	}
	
	public PcscServiceLicenseState(boolean valid, String failureMessage, int failureCode) {
		this.valid = valid;
		this.failureMessage = failureMessage;
		this.failureCode = failureCode;
	}
	
	public PcscServiceLicenseState(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * Reads in the same order writeToParcel writes: the string first, then the int.
	 */
	public void readFromParcel(Parcel source) {
		failureMessage = source.readString();
		failureCode = source.readInt();
		
		valid = failureCode == 0;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public PcscServiceLicenseFailure failure() {
		// Returns null for a valid state, so callers check isValid or null before using the
		// result.
		return valid ? null : new PcscServiceLicenseFailure(failureMessage, failureCode);
	}

	// Parcelable interface

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(failureMessage);
		dest.writeInt(failureCode);
	}

	protected boolean valid;
	protected String failureMessage;
	protected int failureCode;
	
	public static final Parcelable.Creator<PcscServiceLicenseState> CREATOR = new Parcelable.Creator<PcscServiceLicenseState>() {
		@Override
		public PcscServiceLicenseState createFromParcel(Parcel source) {
			return new PcscServiceLicenseState(source);
		}

		@Override
		public PcscServiceLicenseState[] newArray(int size) {
			return new PcscServiceLicenseState[size];
		}
	};
}
