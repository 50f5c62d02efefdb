/*
 * Holds a postal Address that can travel through a Parcel, for example inside a Bundle or Intent.
 * Country and state are kept both as names and as indexes.
 */
package com.eldano.merchant.clients;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientModel {

    public static class Address implements Parcelable {

        public String country; // Country name
        public int countryIndex; // Country index
        public String state; // State name

        public int stateIndex; // State index
        public String address;
        public String city;
        public String pcZip;

        public Address() {
            country = "";
            countryIndex = 0;
            state = "";
            stateIndex = 0;
            address = "";
            city = "";
            pcZip = "";
        }

        /**
         * Starts from the empty defaults, then overwrites every field from the parcel.
         */
        public Address(Parcel in) {
            this();

            readFromParcel(in);
        }

        /**
         * Resets every field to the values the no-argument constructor sets.
         */
        public void clear() {
            countryIndex = 0;
            stateIndex = 0;
            country = "";
            state = "";
            address = "";
            city = "";
            pcZip = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Must read in exactly the order writeToParcel writes: string, int, string, int, then
         * three strings. A mismatch shifts every later field.
         */
        private void readFromParcel(Parcel in) {
            country = in.readString();
            countryIndex = in.readInt();
            state = in.readString();
            stateIndex = in.readInt();
            address = in.readString();
            city = in.readString();
            pcZip = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(country);
            dest.writeInt(countryIndex);
            dest.writeString(state);
            dest.writeInt(stateIndex);
            dest.writeString(address);
            dest.writeString(city);
            dest.writeString(pcZip);
        }

        /**
         * Parcel uses this to rebuild Address instances and arrays of them.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

            @Override
            public Object createFromParcel(Parcel in) {
                return new Address(in);
            }

            @Override
            public Address[] newArray(int size) {
                return new Address[size];
            }

        };
    }

}
