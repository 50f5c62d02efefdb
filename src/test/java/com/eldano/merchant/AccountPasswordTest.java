/*
 * Drives the forgotten-password flow of AccountActivity under Robolectric, against the backend
 * reached through AppDriver and AccountSteps. A business is registered, and the Login view's link
 * opens the recovery page. Each check on the address, the code and the new password is then hit in
 * turn before the mailed code is used. send clears the toast shadow before clicking, and recover
 * retypes all three fields before calling send, so every assertion sees only the answer to its own
 * click. The test ends by showing that the old password is refused and the new one opens the
 * calendar.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Forgotten password from the Login view: the code mailed (fpwd), then the code and the new
 * password (rpwd), with their checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

	/**
	 * Both recovery steps live in this one page view, so fields whose ids other pages share are
	 * looked up inside it.
	 */
	private static final int PAGE = R.id.view_forgot_pwd;

	private static void send(final AccountActivity account) {
		// Clearing the recorded toasts first means AccountSteps.toast can only return the toast
		// raised by this click.
		ShadowToast.reset();
		AccountSteps.click(account, PAGE, R.id.password_button_forgotten);
	}

	/**
	 * Every call retypes all three fields, so a case never inherits input left by the case before
	 * it.
	 */
	private static void recover(final AccountActivity account, final String code, final String password, final String confirmation) {
		AccountSteps.type(account, PAGE, R.id.account_text_code, code);
		AccountSteps.type(account, PAGE, R.id.account_text_password, password);
		AccountSteps.type(account, PAGE, R.id.account_text_password_verified, confirmation);
		send(account);
	}

	@Test
	public void forgottenPasswordIsChangedWithTheMailedCode() throws Exception {
		final String email = AppDriver.registerBusiness();
		final AccountActivity account = AppDriver.openLogin();
		AccountSteps.click(account, R.id.view_login, R.id.login_button_forgot_password);
		assertTrue(AccountSteps.shows(account, R.id.account_text_forgot_email));
		send(account);
		// An empty address is rejected on the field itself, before any request is made.
		assertEquals(account.getString(R.string.account_error_credentials_email_empty), AccountSteps.error(account, PAGE, R.id.account_text_forgot_email));
		AccountSteps.type(account, PAGE, R.id.account_text_forgot_email, "nobody@shop.example");
		send(account);
		// An address with no account passes the field checks but is refused by the backend, which
		// shows as a toast rather than a field error.
		assertEquals(account.getString(R.string.account_error_credentials_user_invalid), AccountSteps.toast());

		AccountSteps.type(account, PAGE, R.id.account_text_forgot_email, email);
		send(account);
		// Only a known address moves the page on: the code field becomes visible once the
		// backend's answer has been handled.
		AppDriver.waitFor(() -> AccountSteps.shows(account, R.id.account_text_code), 20000);
		assertEquals(account.getString(R.string.account_login_recover_message_sent_email, email),
				((TextView) account.findViewById(R.id.account_label_recover_message)).getText().toString());
		recover(account, "", "newpass", "newpass");
		assertEquals(account.getString(R.string.account_error_identity_code_empty), AccountSteps.error(account, PAGE, R.id.account_text_code));
		// Seven digits trip the error for codes shorter than eight.
		recover(account, "1234567", "newpass", "newpass");
		assertEquals(account.getString(R.string.account_error_code_tooshort_8), AccountSteps.error(account, PAGE, R.id.account_text_code));
		// From here the code has eight digits, so the password checks are reached: an empty
		// confirmation is flagged on the confirmation field, while a mismatch and the five-letter
		// "short" are flagged on the password field.
		recover(account, "12345678", "newpass", "");
		assertEquals(account.getString(R.string.account_error_credentials_password_empty), AccountSteps.error(account, PAGE, R.id.account_text_password_verified));
		recover(account, "12345678", "newpass", "newpast");
		assertEquals(account.getString(R.string.account_error_credentials_password_nomatch), AccountSteps.error(account, PAGE, R.id.account_text_password));
		recover(account, "12345678", "short", "short");
		assertEquals(account.getString(R.string.account_error_credentials_password_tooshort), AccountSteps.error(account, PAGE, R.id.account_text_password));
		final String code = AccountSteps.mailCode(email);
		// Picks a well-formed code that cannot equal the mailed one (87654321 when the mailed code
		// is 12345678), so the backend's refusal is always reached.
		recover(account, code.equals("12345678") ? "87654321" : "12345678", "newpass", "newpass");
		assertEquals(account.getString(R.string.account_login_recover_failed), AccountSteps.toast());

		recover(account, code, "newpass", "newpass");
		assertEquals(account.getString(R.string.account_login_recover_success), AccountSteps.toast());
		assertTrue(AccountSteps.shows(account, R.id.view_login));
		// Signing in straight through the backend with the old password now returns a refusal with
		// reason 1.
		assertEquals(1, AccountSteps.login(email, "secret1").getInt("refused_reason"));
		AccountSteps.signIn(account, email, "newpass");
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(CalendarActivity.class), 20000));
	}
}
