package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Friendly name and interface name of a connected reader interface, together with
 * whether it is wireless and whether it is embedded.
 */
public class InterfaceDescription implements Parcelable {
	
	/**
	 * Null-constructor.  Values of operative member variables are
	 * unspecified.
	 */
	public InterfaceDescription() {		
	}
	
	/**
	 * Constructor
	 * 
	 * @param desc Friendly name for this reader presentation.
	 * @param interfaceName Interface name, may be <code>null</code> or empty-string ("")
	 * @param wireless <code>true</code> if this reader exposes a wireless interface, otherwise <code>false</code>.
	 * @param embedded <code>true</code> if this reader is embedded, otherwise <code>false</code>.
	 */
	public InterfaceDescription(String desc, String interfaceName, boolean wireless, boolean embedded) {
		this.friendlyName = desc;
		this.interfaceName = interfaceName;
		this.isWireless = wireless;
		this.isEmbedded = embedded;
	}
	
	/** 
	 * Constructor to recover parcelled instance
	 * 
	 * @param source The parcelled interface.
	 */
	public InterfaceDescription(Parcel source) {
		readFromParcel(source);		
	}
	
	/**
	 * No file descriptors are written, so this is 0.
	 */
	@Override
	/**
	 * Standard Parcelable interface
	 */
	public int describeContents() {
		return 0;
	}
	
	//************************************************************************************************
	/**
	 * Parcelable interface.
	 * 
	 * Recreates member variables from specified parcel.
	 * 
	 * @param source The source parcel
	 * 
	 */
	public void readFromParcel(Parcel source)
	{
		// Note, reading values in same order with writeToParcel().
		//
		this.friendlyName = source.readString();
		// Booleans travel as ints, and any nonzero value reads as true.
		this.interfaceName = source.readString();
		this.isWireless = (0 != source.readInt());
		this.isEmbedded = (0 != source.readInt());
	}
	
	//************************************************************************************************
	@Override
	/**
	 * Standard Parcelable interface
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(friendlyName);
		dest.writeString(interfaceName);
		// Must match the order in readFromParcel: two strings, then two ints.
		dest.writeInt(isWireless ? 1 : 0);
		dest.writeInt(isEmbedded ? 1 : 0);
	}

	//************************************************************************************************
	/**
	 * Standard Java class extension
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same four fields as equals(). Change both together. 1231 and 1237 are
		// Boolean.hashCode's values.
		result = prime * result + ((friendlyName == null) ? 0 : friendlyName.hashCode());
		result = prime * result + ((interfaceName == null) ? 0 : interfaceName.hashCode());
		result = prime * result + (isEmbedded ? 1231 : 1237);
		result = prime * result + (isWireless ? 1231 : 1237);
		return result;
	}

	//************************************************************************************************
	/**
	 * Standard Java class extension
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof lets a subclass instance compare equal to this class.
		if (!(obj instanceof InterfaceDescription))
			return false;
		InterfaceDescription other = (InterfaceDescription) obj;
		if (friendlyName == null) {
			if (other.friendlyName != null)
				return false;
		} else if (!friendlyName.equals(other.friendlyName))
			return false;
		if (interfaceName == null) {
			if (other.interfaceName != null)
				return false;
		} else if (!interfaceName.equals(other.interfaceName))
			return false;
		if (isEmbedded != other.isEmbedded)
			return false;
		if (isWireless != other.isWireless)
			return false;
		return true;
	}

	//************************************************************************************************	
	@Override
	/**
	 * Standard Java class extension
	 */
	public String toString() {
		// Returns only the friendly name, which may be null.
		return this.friendlyName;
	}
	
	//************************************************************************************************
	// Parcelable creator
	//
	public static final Parcelable.Creator<InterfaceDescription> CREATOR = new Parcelable.Creator<InterfaceDescription>() {
		@Override
		public InterfaceDescription createFromParcel(Parcel source) {
			return new InterfaceDescription(source);
		}
		
		//************************************************************************************************
		@Override
		public InterfaceDescription[] newArray(int size) {
			return new InterfaceDescription[size];
		}
	};

	/**
	 * These fields are public and mutable. Changing one after the object is stored in a hash-based
	 * collection changes its hashCode.
	 */
	public String friendlyName;
	public String interfaceName;
	public boolean isWireless;
	public boolean isEmbedded;
}
