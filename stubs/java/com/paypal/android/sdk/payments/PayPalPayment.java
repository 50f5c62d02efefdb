// Stand-in for the PayPal Android SDK's PayPalPayment (com.paypal.android.sdk.payments), a billing
// service that this build does not reach. Only the members the app calls.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * A payment to make, handed to {@link PaymentActivity}.
 */
public class PayPalPayment implements Parcelable {
	/**
	 * The amount.
	 */
	private final BigDecimal amount;
	/**
	 * The currency code, e.g. CAD.
	 */
	private final String currencyCode;
	/**
	 * What is paid for.
	 */
	private final String shortDescription;
	/**
	 * The payment intent, e.g. sale.
	 */
	private final String paymentIntent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.amount.toString());
		dest.writeString(this.currencyCode);
		dest.writeString(this.shortDescription);
		dest.writeString(this.paymentIntent);
	}
	public static final Parcelable.Creator<PayPalPayment> CREATOR = new Parcelable.Creator<PayPalPayment>() {
		public PayPalPayment createFromParcel(Parcel source) {
			return new PayPalPayment(new BigDecimal(source.readString()), source.readString(), source.readString(), source.readString());
		}
		public PayPalPayment[] newArray(int size) {
			return new PayPalPayment[size];
		}
	};
}
