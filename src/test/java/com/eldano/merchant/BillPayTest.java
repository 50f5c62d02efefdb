/*
 * Drives paying a bill from the bill screen through PayPal's SDK under Robolectric. The pay helper
 * taps Pay, checks that PayPalService was started with a configuration extra and that
 * PaymentActivity was requested, and returns that request intent. Each test then hands a result
 * back to the bill, either from a real PaymentActivity run or from a confirmation built by the
 * confirmation helper. The outcome is read from toasts, from the stopped service and from the
 * bill's status in the My account list. Every test signs in afresh and opens the bill through
 * BillListTest.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.eldano.model.Bill;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Paying a bill through PayPal. The stand-in answers unpaid; a confirmed
 * payment (given by the test in PayPal's place) is stored and checked.
 */
@RunWith(RobolectricTestRunner.class)
public class BillPayTest {

	@Test
	public void unpaidAnswerStoresNothing() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final BillActivity bill = BillListTest.openBill(calendar);
		final Intent payment = pay(bill);
		// The SDK activity is built from the very intent the bill started, so it gets the bill's
		// payment; it must finish at once, or it would have no result code and intent to pass back
		// below.
		final Activity paypal = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
		assertTrue(paypal.isFinishing());
		// receiveResult delivers PayPal's result to the bill the way onActivityResult would get
		// it, using the same request intent.
		shadowOf(bill).receiveResult(payment, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
		// Once PayPal has answered, the bill is expected to stop PayPalService; this reads the
		// next stopped service from Robolectric's record.
		assertEquals(PayPalService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// No toast means nothing was reported as received or as failed, and the bill must still be
		// listed as to pay.
		assertNull(ShadowToast.getLatestToast());
		BillListTest.openBills(calendar, R.string.user_bill_list_status_topay);
	}

	@Test
	public void confirmedPaymentIsStoredAndChecked() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final BillActivity bill = BillListTest.openBill(calendar);
		final Intent payment = pay(bill);
		// RESULT_OK with an approved confirmation is the success path: the bill stores the payment
		// and reports it as received.
		shadowOf(bill).receiveResult(payment, Activity.RESULT_OK, confirmation("approved"));
		assertEquals(bill.getString(R.string.bill_payment_received), ShadowToast.getTextOfLatestToast());
		// A confirmation that PayPal has not approved fails the check (it is stored all the same).
		shadowOf(bill).receiveResult(payment, Activity.RESULT_OK, confirmation("created"));
		assertEquals(bill.getString(R.string.bill_payment_validation_ko), ShadowToast.getTextOfLatestToast());
		// After both answers the bill is listed as paid and submitted, so the later failed check
		// did not undo the stored payment.
		BillListTest.openBills(calendar, R.string.user_bill_list_status_paid_submitted);
	}

	@Test
	public void amountIsInCents() throws Exception {
		final BillActivity shown = BillListTest.openBill(AppDriver.signIn());
		final Bill bill = shown.getIntent().getParcelableExtra("Bill");
		// The parcelled bill gets a new total and a second BillActivity is launched with it, so
		// the amount check does not depend on the listed bill's total.
		bill.total = 114.99;
		final BillActivity other = AppDriver.launch(BillActivity.class, new Intent(shown, BillActivity.class).putExtra("Bill", bill));
		final Parcel parcel = Parcel.obtain();
		((Parcelable) pay(other).getParcelableExtra("com.paypal.android.sdk.payment")).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The first string in the payment's parcel is its amount; 114.99 must come out as exactly
		// "114.99", two decimals and no floating-point tail.
		assertEquals("114.99", parcel.readString());
	}

	/** Taps Pay: PayPal's activity is started with the payment and its service with the configuration. */
	private static Intent pay(final BillActivity bill) {
		// One tap must start both the service and the activity; the checks below read them in that
		// order from Robolectric's records.
		bill.findViewById(R.id.bill_details_btn_pay).performClick();
		final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PayPalService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.hasExtra("com.paypal.android.sdk.paypalConfiguration"));
		final Intent payment = shadowOf(bill).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		return payment;
	}

	/** PayPal's answer with a confirmation of a sale in the given state, as the SDK gives it. */
	private static Intent confirmation(final String state) throws Exception {
		// The JSON mirrors the confirmation layout the SDK writes: client details, a sale response
		// whose state is the only varying field, and the response type.
		final JSONObject json = new JSONObject()
				.put("client", new JSONObject().put("environment", "sandbox").put("paypal_sdk_version", "2.0.0")
						.put("platform", "Android").put("product_name", "PayPal-Android-SDK"))
				.put("response", new JSONObject().put("create_time", "2030-01-10T10:00:00Z").put("id", "PAY-1")
						.put("intent", "sale").put("state", state))
				.put("response_type", "payment");
		// Writing the JSON string into a rewound parcel lets PaymentConfirmation's own CREATOR
		// build the object, so the bill receives a real SDK confirmation.
		final Parcel parcel = Parcel.obtain();
		parcel.writeString(json.toString());
		parcel.setDataPosition(0);
		return new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", PaymentConfirmation.CREATOR.createFromParcel(parcel));
	}
}
