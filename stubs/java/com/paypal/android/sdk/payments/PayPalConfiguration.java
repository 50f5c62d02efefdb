// Stand-in for the PayPal Android SDK's PayPalConfiguration (com.paypal.android.sdk.payments), a
// billing service that this build does not reach. Only the members the app calls.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The PayPal environment and client id, handed to {@link PayPalService}.
 */
public class PayPalConfiguration implements Parcelable {
	/**
	 * The environment: sandbox or live.
	 */
	private String environment;
	/**
	 * The client id of the merchant.
	 */
	private String clientId;

	public PayPalConfiguration() {
	}
	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}
	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.environment);
		dest.writeString(this.clientId);
	}
	public static final Parcelable.Creator<PayPalConfiguration> CREATOR = new Parcelable.Creator<PayPalConfiguration>() {
		public PayPalConfiguration createFromParcel(Parcel source) {
			return new PayPalConfiguration().environment(source.readString()).clientId(source.readString());
		}
		public PayPalConfiguration[] newArray(int size) {
			return new PayPalConfiguration[size];
		}
	};
}
