package com.eldano.merchant;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.BackendServer;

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

	/** Starts the app without a session and opens the Login view from Welcome. */
	static AccountActivity openLogin() {
		AppDriver.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		final AccountActivity account = (AccountActivity) AppDriver.waitForNext(10000);
		account.findViewById(R.id.welcome_button_signin).performClick();
		return account;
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

	/** POSTs form fields with a session token, as the signed-in app does, and gives the answer. */
	static JSONObject postAs(final String token, final String script, final String... namesAndValues) throws Exception {
		final StringBuilder body = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"
				+ BackendServer.start().getPort() + "/" + script).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Eldano-Session-Token", token);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * The business of the first address invites the second address as a staff member (from
	 * another device); the backend mails the invitation code.
	 */
	static void invite(final String businessEmail, final String staffEmail) throws Exception {
		final JSONObject session = login(businessEmail, "secret1");
		postAs(session.getString("session_token"), "putStaff.php", "merch_id",
				session.getJSONArray("profiles").getJSONObject(0).getString("merch_id"), "what", "staff", "op", "insert",
				"data", "{\"firstname\":\"Sam\",\"lastname\":\"Staff\",\"email\":\"" + staffEmail + "\",\"send_invite\":true}");
	}

	/**
	 * Selects an item of the activity's options menu as ActionBarSherlock does (the activity's
	 * menu, then its fragments'); gives false when the item is hidden.
	 */
	static boolean tapMenu(final Activity activity, final int id) {
		final MenuBuilder menu = new MenuBuilder(activity);
		final android.support.v4.app.Watson host = (android.support.v4.app.Watson) activity;
		host.onCreatePanelMenu(0, menu);
		host.onPreparePanel(0, null, menu);
		final MenuItem item = menu.findItem(id);
		return item.isVisible() && host.onMenuItemSelected(0, item);
	}

	/** A copy of the intent made through a Parcel, as a device hands extras from one activity to another. */
	static Intent parceled(final Intent intent) {
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}
}
