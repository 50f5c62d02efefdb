/*
 * Exercises the in-app registration paths of AccountActivity: the Business and Professional
 * wizards, the staff invitation, and how the activity handles bare answers. register starts at
 * Login, backs out to Welcome, picks an account type in the dialog and asserts which page opened.
 * identity, segment and credentials each fill one page and wait for the next, so a test calls them
 * in wizard order. Outcomes are checked on screen and again through a direct backend login made by
 * AccountSteps.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldano.backend.EldanoAPIMethodResult;

import org.json.JSONObject;
import org.json.ex.JSONObjectEx;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registration from Welcome: Register opens the online sign-up page; the in-app registration opens
 * the Business and Professional wizards and the staff invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest {

	/**
	 * Reads a TextView inside the given root, so ids repeated on several pages resolve to that
	 * page's copy.
	 */
	private static String text(final View page, final int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, for ids that occur only once.
	 */
	private static String text(final AccountActivity account, final int id) {
		return text(account.getWindow().getDecorView(), id);
	}

	/** From Welcome, chooses the account type in the in-app registration's dialog, which opens the page. */
	private static AccountActivity register(final int typeRow, final int page) {
		// Back from Login returns to Welcome, where the registration buttons are.
		final AccountActivity account = AppDriver.openLogin();
		account.onBackPressed();
		account.findViewById(R.id.welcome_button_register_app).performClick();
		// The type dialog may open after a delay, and getLatestDialog would give null until
		// Robolectric records it.
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
		ShadowDialog.getLatestDialog().findViewById(typeRow).performClick();
		AppDriver.idle();
		// page is the first page the chosen type must open, such as view_identity for a business
		// or view_identity_pro for a professional.
		assertTrue(AccountSteps.shows(account, page));
		return account;
	}

	/** Fills the identity page and goes on to the package page (or its failed-code page). */
	private static void identity(final AccountActivity account, final int page, final String phone, final String promo) {
		AccountSteps.type(account, page, R.id.text_firstname, "Eve");
		AccountSteps.type(account, page, R.id.text_lastname, "Stylist");
		AccountSteps.type(account, page, R.id.text_phone_number, phone);
		AccountSteps.type(account, page, R.id.text_promocode, promo);
		AccountSteps.click(account, page, R.id.account_footer_button_next);
		// Either promotion page counts: an empty promo code leads to view_promo, and an unaccepted
		// one to view_promo_failed. If neither appears within 20 seconds, the assertion reports
		// the phone field's error as its message.
		assertTrue(AccountSteps.error(account, page, R.id.text_phone_number), AppDriver.waitFor(() -> AccountSteps.shows(account, R.id.view_promo) || AccountSteps.shows(account, R.id.view_promo_failed), 20000));
		// The condition is never true, so this is a fixed 300 ms run of the app before the
		// caller's next click.
		AppDriver.waitFor(() -> false, 300);
	}

	/** Chooses the first business type of the list on a business page. */
	private static void segment(final AccountActivity account, final int page) {
		AccountSteps.click(account, page, R.id.business_segment);
		AppDriver.idle();
		// The segment picker opens as a dialog, and its list is read from that dialog.
		final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.segment_list);
		// Clicks the view the adapter builds for row 0 rather than calling performItemClick, so
		// the first business type is chosen through that row's own view.
		list.getAdapter().getView(0, null, list).performClick();
	}

	/** Fills a credentials page and registers; gives the Completion page's title (null if refused). */
	private static String credentials(final AccountActivity account, final int page, final String email) {
		assertTrue(AccountSteps.shows(account, page));
		AccountSteps.type(account, page, R.id.text_email, email);
		AccountSteps.type(account, page, R.id.text_password, "secret1");
		AccountSteps.type(account, page, R.id.text_password_confirmation, "secret1");
		AccountSteps.click(account, page, R.id.account_credentials_footer_button_next);
		// While the request runs, the completion page shows its wait title. The wait ends once the
		// page is hidden (the wizard stayed on credentials) or the title changes to a result.
		final View completion = account.findViewById(R.id.view_completion);
		final String wait = account.getString(R.string.account_completion_wait_title);
		AppDriver.waitFor(() -> !completion.isShown() || !text(completion, R.id.completion_label_title).equals(wait), 20000);
		// null means the credentials page was never left; otherwise the title tells success or
		// failure.
		return completion.isShown() ? text(completion, R.id.completion_label_title) : null;
	}

	@Test
	public void businessWizardRegistersFromWelcome() throws Exception {
		// Two businesses share one phone number and a third has its own, so the business page
		// later counts 2 matches and then 1.
		final String phone = AccountSteps.newPhone();
		AccountSteps.registerBusiness("Alpha Salon", phone);
		AccountSteps.registerBusiness("Beta Salon", phone);
		final String otherPhone = AccountSteps.newPhone();
		AccountSteps.registerBusiness("Gamma Salon", otherPhone);
		final AccountActivity account = register(R.id.account_type_business, R.id.view_identity);
		// Register itself still opens the online sign-up page.
		account.findViewById(R.id.welcome_button_register).performClick();
		// Register starts an activity whose data string must be the sign-up URL resource, read
		// from the next started intent.
		assertEquals(account.getString(R.string.account_url_signUp_online), shadowOf(account.getApplication()).getNextStartedActivity().getDataString());

		// Next on an empty identity page stops at the first-name check.
		AccountSteps.click(account, R.id.view_identity, R.id.account_footer_button_next);
		assertEquals(account.getString(R.string.account_error_identity_firstname_empty), AccountSteps.error(account, R.id.view_identity, R.id.text_firstname));
		identity(account, R.id.view_identity, phone, "");
		// With no promo code, the promotion page names the plain subscription.
		assertEquals("Subscription", text(account, R.id.promo_text_name));
		AccountSteps.click(account, R.id.view_promo, R.id.account_completion_footer_button_next);
		final View business = account.findViewById(R.id.view_business);
		assertTrue(business.isShown());
		// The label counts matches for the phone as "1/2", and the right arrow moves to the second
		// business registered with it.
		assertEquals("1/2 " + account.getString(R.string.account_business_business_found), text(business, R.id.business_label_business_found));
		business.findViewById(R.id.business_button_right).performClick();
		assertEquals("Beta Salon", text(business, R.id.business_text_name));
		// Another phone number: its matches show from the first one.
		AccountSteps.click(account, R.id.view_business, R.id.account_business_footer_button_back);
		identity(account, R.id.view_identity, otherPhone, "");
		AccountSteps.click(account, R.id.view_promo, R.id.account_completion_footer_button_next);
		assertEquals("1/1 " + account.getString(R.string.account_business_business_found), text(business, R.id.business_label_business_found));
		assertEquals("Gamma Salon", text(business, R.id.business_text_name));

		// Next without a business type stops at the segment error.
		AccountSteps.click(account, R.id.view_business, R.id.account_business_footer_button_next);
		assertEquals(account.getString(R.string.account_error_business_segment_empty), AccountSteps.error(account, R.id.view_business, R.id.business_segment));
		segment(account, R.id.view_business);
		// The first postal code is refused; after it is replaced, Next leaves the page.
		AccountSteps.type(account, R.id.view_business, R.id.business_text_pczip, "H7N1D1");
		AccountSteps.click(account, R.id.view_business, R.id.account_business_footer_button_next);
		assertEquals(account.getString(R.string.account_error_business_pc_invalid), AccountSteps.error(account, R.id.view_business, R.id.business_text_pczip));
		AccountSteps.type(account, R.id.view_business, R.id.business_text_pczip, "H7N1A1");
		AccountSteps.click(account, R.id.view_business, R.id.account_business_footer_button_next);
		// nanoTime makes the address unique for each run, so the backend cannot see it as taken.
		final String email = "eve" + System.nanoTime() + "@salon.example";
		// Without the license box ticked the wizard stays on credentials, and the agreement error
		// sits on the checkbox.
		assertNull(credentials(account, R.id.view_credentials, email));
		assertEquals(account.getString(R.string.account_error_credentials_agreement), AccountSteps.error(account, R.id.view_credentials, R.id.checkbox_agree_license));
		AccountSteps.click(account, R.id.view_credentials, R.id.checkbox_agree_license);
		assertEquals(account.getString(R.string.account_completion_success_title), credentials(account, R.id.view_credentials, email));

		AccountSteps.click(account, R.id.view_completion, R.id.account_completion_footer_button_next);
		AccountSteps.signIn(account, email, "secret1");
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(CalendarActivity.class), 20000));
		// The stored profile keeps the last business chosen on the page and account_type 0,
		// against 1 for the professional test.
		final JSONObject profile = AccountSteps.login(email, "secret1").getJSONArray("profiles").getJSONObject(0);
		assertEquals("Gamma Salon", profile.getString("biz_name"));
		assertEquals(0, profile.getInt("account_type"));
	}

	@Test
	public void professionalWizardWithAPromoCodeTheAgreementAndATakenAddress() throws Exception {
		// An address that is already registered, used below to get the duplicate failure.
		final String taken = AppDriver.registerBusiness();
		final AccountActivity account = register(R.id.account_type_pro, R.id.view_identity_pro);
		// "SPRING" is not accepted, so the failed-promotion page shows. Its Next leads to the
		// regular promotion page, whose Next opens the professional business page.
		identity(account, R.id.view_identity_pro, AccountSteps.newPhone(), "SPRING");
		assertTrue(AccountSteps.shows(account, R.id.view_promo_failed));
		AccountSteps.click(account, R.id.view_promo_failed, R.id.account_completion_footer_button_next);
		AccountSteps.click(account, R.id.view_promo, R.id.account_completion_footer_button_next);
		final int page = R.id.view_business_pro;
		assertTrue(AccountSteps.shows(account, page));
		// A fresh phone matches nothing, so the label reports no business and the fields are typed
		// by hand.
		assertEquals(account.getString(R.string.account_business_no_business_found), text(account.findViewById(page), R.id.business_label_business_found));
		segment(account, page);
		AccountSteps.type(account, page, R.id.business_text_name, "Eve Hair");
		AccountSteps.type(account, page, R.id.business_text_address, "3 Main Street");
		AccountSteps.type(account, page, R.id.business_text_city, "Montreal");
		AccountSteps.type(account, page, R.id.business_text_pczip, "H2X1Y4");
		AccountSteps.click(account, page, R.id.account_business_footer_button_next);

		// Offline, the agreement shows in the app; Back returns to the professional's credentials.
		final ConnectivityManager network = (ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network and broadcasting the change makes the activity see itself
		// offline before the license label is tapped.
		shadowOf(network).setActiveNetworkInfo(null);
		account.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.idle();
		AccountSteps.click(account, R.id.view_credentials_pro, R.id.label_agree_license);
		assertTrue(AccountSteps.shows(account, R.id.view_agreement));
		account.onBackPressed();
		assertTrue(AccountSteps.shows(account, R.id.view_credentials_pro));

		AccountSteps.click(account, R.id.view_credentials_pro, R.id.checkbox_agree_license);
		// The taken address makes registration fail with the duplicate message. Back then returns
		// to the filled credentials page, so only the address needs retyping.
		assertEquals(account.getString(R.string.account_completion_fail_title), credentials(account, R.id.view_credentials_pro, taken));
		assertEquals(account.getString(R.string.account_completion_fail_duplicate), text(account, R.id.completion_label_message));
		AccountSteps.click(account, R.id.view_completion, R.id.account_completion_footer_button_back);
		assertTrue(AccountSteps.shows(account, R.id.view_credentials_pro));
		final String email = "eve" + System.nanoTime() + "@hair.example";
		assertEquals(account.getString(R.string.account_completion_success_title), credentials(account, R.id.view_credentials_pro, email));
		final JSONObject profile = AccountSteps.login(email, "secret1").getJSONArray("profiles").getJSONObject(0);
		assertEquals("Eve Hair", profile.getString("biz_name"));
		// account_type 1 marks the professional, against 0 for a business.
		assertEquals(1, profile.getInt("account_type"));
	}

	@Test
	public void staffInvitationRegistersFromWelcome() throws Exception {
		final String business = AccountSteps.registerBusiness("Delta Spa", AccountSteps.newPhone());
		final String email = "sam" + System.nanoTime() + "@spa.example";
		// The invitation mails a code to the new address, which mailCode reads back below.
		AccountSteps.invite(business, email);
		final AccountActivity account = register(R.id.account_type_staff, R.id.view_staff_verify_invite);
		final int verify = R.id.view_staff_verify_invite;
		AccountSteps.type(account, verify, R.id.staff_text_register_email, email);
		// Seven digits fail the eight-character check before any request.
		AccountSteps.type(account, verify, R.id.staff_text_register_code, "1234567");
		AccountSteps.click(account, verify, R.id.staff_button_register_verify_invite);
		assertEquals(account.getString(R.string.account_error_code_tooshort_8), AccountSteps.error(account, verify, R.id.staff_text_register_code));
		final String code = AccountSteps.mailCode(email);
		// A well-formed code that differs from the mailed one, as in the password test; the
		// backend answers with a not-found toast.
		AccountSteps.type(account, verify, R.id.staff_text_register_code, code.equals("12345678") ? "87654321" : "12345678");
		AccountSteps.click(account, verify, R.id.staff_button_register_verify_invite);
		assertEquals(account.getString(R.string.account_error_invite_code_not_found), AccountSteps.toast());

		AccountSteps.type(account, verify, R.id.staff_text_register_code, code);
		AccountSteps.click(account, verify, R.id.staff_button_register_verify_invite);
		// The right code opens the staff page, whose message is built from the inviting business
		// and the inviter's name.
		assertTrue(AppDriver.waitFor(() -> AccountSteps.shows(account, R.id.view_staff), 20000));
		final int staff = R.id.view_staff;
		assertEquals(account.getString(R.string.account_staff_register_message_review_information, "Delta Spa", "Ann Owner"),
				text(account.findViewById(staff), R.id.staff_label_register_message));
		AccountSteps.type(account, staff, R.id.staff_text_register_email, email);
		AccountSteps.type(account, staff, R.id.staff_text_register_password, "secret2");
		AccountSteps.type(account, staff, R.id.staff_text_register_password_verif, "secret2");
		AccountSteps.click(account, staff, R.id.staff_button_register);
		// The staff page also requires the license box before it registers.
		assertEquals(account.getString(R.string.account_error_credentials_agreement), AccountSteps.error(account, staff, R.id.checkbox_agree_license));
		AccountSteps.click(account, staff, R.id.checkbox_agree_license);
		AccountSteps.click(account, staff, R.id.staff_button_register);
		final View completion = account.findViewById(R.id.view_completion);
		final String success = account.getString(R.string.account_completion_success_title);
		// Unlike credentials, this waits only for the success title.
		assertTrue(AppDriver.waitFor(() -> text(completion, R.id.completion_label_title).equals(success), 20000));

		AccountSteps.click(account, R.id.view_completion, R.id.account_completion_footer_button_next);
		AccountSteps.signIn(account, email, "secret2");
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(CalendarActivity.class), 20000));
		// After sign-in, the staff member's profile reports invite_status 2.
		assertEquals(2, AccountSteps.login(email, "secret2").getJSONArray("profiles").getJSONObject(0).getInt("invite_status"));
	}

	@Test
	public void unreadableAnswersHideTheProgress() throws Exception {
		final AccountActivity account = AppDriver.openLogin();
		// login_layout_status is the progress overlay that each answer must hide.
		final View progress = account.findViewById(R.id.login_layout_status);
		// Pairs with answers by index. The invite-check code appears twice, once with an empty
		// answer and once with a full accepted one.
		final int[] requests = { account.REQUEST_VALIDATE_PROMO, account.REQUEST_FORGOT_PWD, account.REQUEST_RECOVER_PWD,
				account.REQUEST_REGISTRATION_PRO, account.REQUEST_REGISTRATION_BUSINESS, account.REQUEST_REGISTRATION_STAFF,
				account.REQUEST_REGISTRATION_STAFF_VERIFY_INVITE, account.REQUEST_REGISTRATION_STAFF_VERIFY_INVITE };
		// "{}" carries none of the expected fields; the last answer is a complete accepted invite
		// check.
		final String[] answers = { "{}", "{}", "{}", "{}", "{}", "{}", "{}",
				"{\"accepted\":true,\"result\":0,\"merchant\":\"Delta Spa\",\"inviter\":\"Ann Owner\",\"invite_id\":\"A7\",\"reason\":0}" };
		for (int i = 0; i < requests.length; i++) {
			// The overlay is up, as while a request runs.
			progress.setVisibility(View.VISIBLE);
			progress.setAlpha(1);
			final EldanoAPIMethodResult answer = new EldanoAPIMethodResult();
			answer.jsonData = new JSONObjectEx(answers[i]);
			account.onAPIMethodCompleted(requests[i], answer);
			// The index in the message names the pair that left the overlay up.
			assertTrue("answer " + i, AppDriver.waitFor(() -> progress.getVisibility() == View.GONE, 10000));
		}
	}
}
