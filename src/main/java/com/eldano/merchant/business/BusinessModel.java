package com.eldano.merchant.business;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

/**
 * The Business Extension Model..  
 */
public class BusinessModel {

	//CONSTANTS VALUE: Status constants
	public final class Status {
		/**
		 * Business status codes. Deleted is the only negative value.
		 */
		public static final int Deleted =  -1;
		public static final int Offline =   0;
		public static final int Online  =   1;
	}

	//CONSTANTS VALUE: Merchant completion.
	/** The configuration has not been assessed and can't report. */
	public static final int STATUS_RESULT_CONFIG_UNKNOWN          = -1;
	/** The merchant attributes are all correctly filed up. */
	public static final int STATUS_RESULT_CONFIG_OK               =  0;
	/** Some details attributes are missing. */
	public static final int STATUS_RESULT_INCOMPLETE_DETAILS      = -2;
	/** The deployed services are missing. */
	public static final int STATUS_RESULT_INCOMPLETE_SERVICES     = -3;
	/** The work hours are missing. */
	public static final int STATUS_RESULT_INCOMPLETE_HOURS        = -4;
	/** A business picture is missing. */
	public static final int STATUS_RESULT_INCOMPLETE_PICTURE      = -5;

	// Configuration bypass
	public static final int BYPASS_NONE                           =  0; //Don't bypass
	/**
	 * The bypass values are distinct bits, so they can be OR-ed together: DETAILS | HOURS = 5.
	 * BYPASS_ALL is its own bit, 16, not the sum 15 of the others.
	 */
	public static final int BYPASS_DETAILS                        =  1; //Bypass the details
	public static final int BYPASS_SERVICES                       =  2; //Bypass the services statement
	public static final int BYPASS_HOURS                          =  4; //Bypass the work hours
	public static final int BYPASS_PICTURE                        =  8; //Bypass the picture
	public static final int BYPASS_ALL                            = 16; //Bypass ALL

	/**
	 * The Address object contains the address information and generally wraps
	 * all the other Address-related data.
	 */
	public static class Address implements Parcelable {
		/**
		 * Parcel rebuilds Address objects through this public static CREATOR field.
		 */
		@SuppressWarnings("rawtypes")
		public static final Creator CREATOR = new Creator() {
			public Address createFromParcel(Parcel in) {return new Address(in);}
			public Address[] newArray(int size) {return new Address[size];}
		};

		/** Country */
		public String  country      = "";
		/**
		 * countryIndex is kept next to country. Both are written to parcels, and clear resets them
		 * together.
		 */
		public int     countryIndex = 0;

		/** State */
		public String  state        = "";
		public int     stateIndex   = 0;

		/** Address line */
		public String  address      = "";

		/** City line */
		public String  city         = "";

		/** Zip code or Postal Code. */
		public String  pcZip        = "";

		public Address() {}

		/**
		 * This constructor is only used by Parcel.Creator to reconstruct a new
		 * object from a source Parcel instance.
		 * @param in The Parcel from which the Address data is read.
		 */
		public Address(Parcel in) {
			// this() runs first so the field defaults are set, then every field is overwritten
			// from the parcel.
			this();
			readFromParcel(in);
		}

		/**
		 * Clears all the data contained in the object.
		 */
		public void clear() {
			this.countryIndex = 0;
			this.stateIndex   = 0;

			this.country      = "";
			this.state        = "";
			this.address      = "";
			this.city         = "";
			this.pcZip        = "";
		}

		/**
		 * 0 means the parcel carries no file descriptors.
		 */
		public int describeContents() {return 0;}

		/**
		 * Reads from a Parcel object the data necessary to reconstruct the
		 * current Address object.
		 * <p>
		 * The order used in this method must match the order used by
		 * {@link Address#writeToParcel(Parcel, int)}.
		 * 
		 * @param in The Parcel object from which to read the data.
		 */
		private void readFromParcel(Parcel in) {
			// Read order: country, countryIndex, state, stateIndex, address, city, pcZip. A field
			// that was null when written reads back as null, not "".
			this.country      =         in.readString();
			this.countryIndex =         in.readInt();
			this.state        =         in.readString();
			this.stateIndex   =         in.readInt();

			this.address      =         in.readString();
			this.city         =         in.readString();
			this.pcZip        =         in.readString();
		}

		/**
		 * Writes the current contents of the Address object to the specified
		 * {@link Parcel}. 
		 * <p>
		 * The order used in this method must match the order used by
		 * {@link Address#readFromParcel(Parcel in)}.
		 * 
		 * @param dest A {@link Parcel} object, in which the object's data has
		 * to be written.
		 * @param flags Additional flags about how the object should be written
		 * as defined in {@link Parcelable}.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			// Changing this order without changing readFromParcel misreads every field after the
			// change.
			dest.writeString(country);
			dest.writeInt(countryIndex);
			dest.writeString(state);
			dest.writeInt(stateIndex);

			dest.writeString(address);
			dest.writeString(city);
			dest.writeString(pcZip);
		}

	}

	/**
	 * Provides an easy way to track the data.
	 */
	public enum DataWhat {
		/**
		 * Everything is built from allOf, so a constant added here is included in it
		 * automatically.
		 */
		Details,
		Settings,
		AdminUser,
		Schedule,
		Picture;

		/** A reference list of items available in this enumerator. */
		public static final EnumSet<DataWhat> Everything = EnumSet.allOf(DataWhat.class);
	}
}
