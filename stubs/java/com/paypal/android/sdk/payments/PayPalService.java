// Stand-in for the PayPal Android SDK's PayPalService (com.paypal.android.sdk.payments), a billing
// service that this build does not reach. It does nothing.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Talks to PayPal for {@link PaymentActivity}; the stand-in does not.
 */
public class PayPalService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
