package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bills: My account shows the merchant's bills (getAssistant.php what=payment), and a
 * tap on one opens it in BillActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BillListTest {

	@Test
	public void myAccountListsTheBillsAndOpensOne() throws Exception {
		final BillActivity bill = openBill(AppDriver.signIn());
		final String shown = AppDriver.screenText(bill);
		assertTrue(shown, shown.contains("Subscription"));
		assertTrue(shown.contains("$29.00"));
		assertTrue(shown.contains(bill.getString(R.string.user_bill_list_status_topay)));
		assertEquals(View.VISIBLE, bill.findViewById(R.id.bill_details_btn_pay).getVisibility());
	}

	/** Opens My account from the side menu and shows its bill list, with the given status. */
	static Activity openBills(final EldanoActivity from, final int status) {
		from.findViewById(R.id.item_account_settings).performClick();
		final Activity account = AppDriver.follow();
		assertEquals(UserActivity.class, account.getClass());
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(account).contains(account.getString(R.string.user_option_billing_bills_one)), 20000));
		AppDriver.tapText(account, account.getString(R.string.user_title_view_bills));
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(account).contains("Subscription")
				&& AppDriver.screenText(account).contains(account.getString(status)), 20000));
		return account;
	}

	/** Opens the merchant's one bill from My account. */
	static BillActivity openBill(final EldanoActivity from) {
		AppDriver.tapText(openBills(from, R.string.user_bill_list_status_topay), "Subscription");
		return (BillActivity) AppDriver.follow();
	}
}
