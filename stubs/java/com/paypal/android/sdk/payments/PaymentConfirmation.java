// Stand-in for the PayPal Android SDK's PaymentConfirmation (com.paypal.android.sdk.payments), a
// billing service that this build does not reach. Only the members the app calls. The stand-in's
// PaymentActivity never confirms a payment, so nothing here makes one.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The confirmation of a payment made.
 */
public class PaymentConfirmation implements Parcelable {
	/**
	 * The confirmation as JSON.
	 */
	private final JSONObject json;

	private PaymentConfirmation(JSONObject json) {
		this.json = json;
	}
	public JSONObject toJSONObject() {
		return this.json;
	}
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.json.toString());
	}
	public static final Parcelable.Creator<PaymentConfirmation> CREATOR = new Parcelable.Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel source) {
			try {
				return new PaymentConfirmation(new JSONObject(source.readString()));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
