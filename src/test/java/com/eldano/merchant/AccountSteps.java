package com.eldano.merchant;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Steps of the account tests: what a person does on the account screens, and what another device
 * of the backend's users sends (registrations, sign-ins, invitations), read back as JSON.
 */
final class AccountSteps {

	private static final AtomicInteger NUMBERS = new AtomicInteger(1000);

	private AccountSteps() {
	}

	/** A phone number that no business of the backend has yet. */
	static String newPhone() {
		return "450555" + NUMBERS.incrementAndGet();
	}

	/**
	 * Registers a business with its name and phone number as the app's wizard does, and gives its
	 * new e-mail address; the password is "secret1".
	 */
	static String registerBusiness(final String name, final String phone) throws Exception {
		final String email = "biz" + System.nanoTime() + "@shop.example";
		AppDriver.post("wizNewAccount.php", "what", "c_account", "data", "{\"reg_type\":0,\"account_type\":0,"
				+ "\"firstname\":\"Ann\",\"lastname\":\"Owner\",\"phone\":\"" + phone + "\",\"seg_id\":7,"
				+ "\"segment\":\"Barber shop\",\"biz_name\":\"" + name + "\",\"country\":\"Canada\","
				+ "\"address\":\"2 Main Street\",\"city\":\"Laval\",\"prov_state\":\"Quebec\",\"pczip\":\"H7N 1A1\","
				+ "\"account_mode\":\"create_account\",\"email\":\"" + email + "\",\"password\":\"secret1\"}");
		return email;
	}

	/** Types into an EditText of one page of a screen (ids repeat between the account pages). */
	static void type(final Activity activity, final int pageId, final int fieldId, final String text) {
		((EditText) activity.findViewById(pageId).findViewById(fieldId)).setText(text);
	}

	/** Clicks a view of one page of a screen. */
	static void click(final Activity activity, final int pageId, final int viewId) {
		activity.findViewById(pageId).findViewById(viewId).performClick();
	}

	/** The error a field of a page shows, or null. */
	static String error(final Activity activity, final int pageId, final int fieldId) {
		final CharSequence error = ((TextView) activity.findViewById(pageId).findViewById(fieldId)).getError();
		return error == null ? null : error.toString();
	}

	/** Whether the screen shows the view. */
	static boolean shows(final Activity activity, final int viewId) {
		return activity.findViewById(viewId).isShown();
	}

	/** Types the e-mail address and password on the Login view and signs in. */
	static void signIn(final AccountActivity account, final String email, final String password) {
		type(account, R.id.view_login, R.id.login_text_email, email);
		type(account, R.id.view_login, R.id.login_text_password, password);
		click(account, R.id.view_login, R.id.account_login_button_signin);
	}

	/** Signs in at the backend as another device would, and gives its answer's data. */
	static JSONObject login(final String email, final String password) throws Exception {
		return new JSONObject(AppDriver.post("login.php", "what", "login", "login", email, "password", password))
				.getJSONObject("data");
	}

	/** The code of the last mail the backend sent to the address. */
	static String mailCode(final String email) throws Exception {
		return new JSONObject(AppDriver.post("mail", "to", email)).getJSONObject("mail").getString("code");
	}

	/**
	 * The business of the first address invites the second address as a staff member (from
	 * another device); the backend mails the invitation code.
	 */
	static void invite(final String businessEmail, final String staffEmail) throws Exception {
		final JSONObject session = login(businessEmail, "secret1");
		AppDriver.postAs(session.getString("session_token"), "putStaff.php", "merch_id",
				session.getJSONArray("profiles").getJSONObject(0).getString("merch_id"), "what", "staff", "op", "insert",
				"data", "{\"firstname\":\"Sam\",\"lastname\":\"Staff\",\"email\":\"" + staffEmail + "\",\"send_invite\":true}");
	}

	/** Runs the main looper for the answers, then gives the text of the latest toast. */
	static String toast() {
		AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
		return ShadowToast.getTextOfLatestToast();
	}
}
