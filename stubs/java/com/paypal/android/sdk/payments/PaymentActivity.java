// Stand-in for the PayPal Android SDK's PaymentActivity (com.paypal.android.sdk.payments), a billing
// service that this build does not reach. It answers unpaid, always: it finishes at once with
// RESULT_CANCELED.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

/**
 * Takes a payment; the stand-in takes none.
 */
public class PaymentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
