/*
 * Tests sign-in on AccountActivity's Login view: the field checks made before any request, single
 * and multiple profiles, the backend's refusals, the checks on the installed version, and the
 * backend switch open only with debug rights. Each test registers accounts through AppDriver or
 * AccountSteps and drives the view. It then checks the outcome through started activities, toasts,
 * dialogs and direct backend logins. confirm waits for the latest AlertDialog, checks its message
 * and presses its positive button. DebugDeviceApp adds a device account before the app starts, so
 * the last test runs with debug rights.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.eldano.backend.EldanoAPIMethodResult;
import com.eldano.model.ConfigType;

import org.json.JSONObject;
import org.json.ex.JSONObjectEx;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in from the Login view: the field checks, one and several profiles, the refusals, the
 * version checks and the backend switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {

	/**
	 * Login fields are looked up inside this page view.
	 */
	private static final int LOGIN = R.id.view_login;

	/**
	 * Gives null while no error is set on the password field, which the refusal test polls on.
	 */
	private static String passwordError(final AccountActivity account) {
		return AccountSteps.error(account, LOGIN, R.id.login_text_password);
	}

	/** Runs the main looper for the answers, then gives the text of the latest toast. */
	/** Presses the positive button of the latest dialog, which must show the message. */
	private static void confirm(final String message) {
		// Dialogs may follow a backend answer, so this waits up to 20 seconds for one to be
		// recorded.
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// The looper runs after the click so the button's effects are done before the caller
		// asserts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	@Test
	public void signInChecksTheFieldsThenOpensTheCalendarAndTheTutorial() throws Exception {
		final String email = AppDriver.registerBusiness();
		final AccountActivity account = AppDriver.openLogin();
		// Each case trips one check, in order: empty address, malformed address, blank password,
		// overlong password.
		AccountSteps.signIn(account, "", "secret1");
		assertEquals(account.getString(R.string.account_error_credentials_email_empty), AccountSteps.error(account, LOGIN, R.id.login_text_email));
		AccountSteps.signIn(account, "owner@shop", "secret1");
		assertEquals(account.getString(R.string.account_error_credentials_email_invalid), AccountSteps.error(account, LOGIN, R.id.login_text_email));
		// A single space counts as an empty password.
		AccountSteps.signIn(account, email, " ");
		assertEquals(account.getString(R.string.account_error_credentials_password_empty), passwordError(account));
		// 65 characters trips the too-long error.
		AccountSteps.signIn(account, email, "x".repeat(65));
		assertEquals(account.getString(R.string.account_error_text_toolong_64), passwordError(account));

		AccountSteps.signIn(account, email, "secret1");
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(CalendarActivity.class), 20000));
		// The first successful sign-in also starts the tutorial.
		assertTrue(AppDriver.hasStarted(TutorialActivity.class));
		final EldanoApp app = (EldanoApp) account.getApplication();
		// The session's profile must carry the merchant id the backend gives for the account's
		// first profile.
		assertEquals(AccountSteps.login(email, "secret1").getJSONArray("profiles").getJSONObject(0).getInt("merch_id"),
				app.getSession().getProfile().merchId);
	}

	@Test
	public void severalProfilesOpenTheProfileListAndTheChosenOneAcceptsItsInvite() throws Exception {
		final String owner = AccountSteps.registerBusiness("Ann's Salon", AccountSteps.newPhone());
		final String other = AccountSteps.registerBusiness("Bob's Barber", AccountSteps.newPhone());
		// Inviting the first owner's address into the second business gives that account two
		// profiles: its own, then the invited one.
		AccountSteps.invite(other, owner);
		final AccountActivity account = AppDriver.openLogin();
		AccountSteps.signIn(account, owner, "secret1");
		AppDriver.waitFor(() -> AccountSteps.shows(account, R.id.view_profiles), 20000);

		final ListView list = (ListView) account.findViewById(R.id.profiles_list);
		assertEquals(2, list.getCount());
		final TextView business = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.profile_entry_business);
		assertEquals("Bob's Barber", business.getText().toString());
		// Choosing position 1 picks the invited profile; the backend then reports invite_status 2
		// for it.
		list.performItemClick(null, 1, 1);
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(CalendarActivity.class), 20000));
		final JSONObject invited = AccountSteps.login(owner, "secret1").getJSONArray("profiles").getJSONObject(1);
		assertEquals(2, invited.getInt("invite_status"));
	}

	@Test
	public void refusedSignInsActAsTheirReasonSays() throws Exception {
		final String email = AppDriver.registerBusiness();
		final AccountActivity account = AppDriver.openLogin();
		AccountSteps.signIn(account, email, "wrong1");
		// The refusal comes from the backend, so the error is polled for rather than read at once.
		AppDriver.waitFor(() -> passwordError(account) != null, 20000);
		assertEquals(account.getString(R.string.account_error_credentials_invalid), passwordError(account));
		AccountSteps.signIn(account, email, "wrong2");
		AppDriver.waitFor(() -> passwordError(account) != null, 20000);
		// The third refusal in a row blocks the account and offers to recover the password.
		AccountSteps.signIn(account, email, "wrong3");
		// The third refusal opens the recovery page, with the address filled in and the recovery
		// message shown.
		AppDriver.waitFor(() -> AccountSteps.shows(account, R.id.view_forgot_pwd), 20000);
		// A fixed 500 ms pause, since the condition is never true.
		AppDriver.waitFor(() -> false, 500);
		assertEquals(2, AccountSteps.login(email, "secret1").getInt("refused_reason"));
		assertEquals(email, ((TextView) account.findViewById(R.id.account_text_forgot_email)).getText().toString());
		assertEquals(account.getString(R.string.account_login_recover_message),
				((TextView) account.findViewById(R.id.account_label_forgot_message)).getText().toString());

		// 2: blocked, even with the right password
		account.onBackPressed();
		// With the account blocked, even the right password leads to the recovery page, now with
		// the locked title and the security message.
		AccountSteps.signIn(account, email, "secret1");
		AppDriver.waitFor(() -> AccountSteps.shows(account, R.id.view_forgot_pwd), 20000);
		assertEquals(account.getString(R.string.account_login_recover_title_locked),
				((TextView) account.findViewById(R.id.account_label_forgot_title)).getText().toString());
		assertEquals(account.getString(R.string.account_login_recover_security),
				((TextView) account.findViewById(R.id.account_label_forgot_message)).getText().toString());

		// 3: the account's only profile is disabled
		final String disabled = AppDriver.registerBusiness();
		final JSONObject session = AccountSteps.login(disabled, "secret1");
		final JSONObject profile = session.getJSONArray("profiles").getJSONObject(0);
		// Blocks the staff record of the account's only profile with that account's own session
		// token; signing in then gives the disabled toast.
		AppDriver.postAs(session.getString("session_token"), "putStaff.php", "merch_id", profile.getString("merch_id"),
				"what", "block", "staff_id", profile.getString("staff_id"), "data", "{}");
		account.onBackPressed();
		// Cleared so the toast read below can only come from this sign-in.
		ShadowToast.reset();
		AccountSteps.signIn(account, disabled, "secret1");
		assertEquals(account.getString(R.string.account_error_login_disabled), AccountSteps.toast());

		// 4: not confirmed; the backend replacement confirms every account, so the answer is given
		// to the session as its sign-in request would.
		ShadowToast.reset();
		final EldanoAPIMethodResult answer = new EldanoAPIMethodResult();
		// Request code 1 and refused_reason 4 are passed to the session exactly as the sign-in
		// request would deliver them.
		answer.jsonData = new JSONObjectEx("{\"accepted\":false,\"too_many_retries\":false,\"data\":{\"refused_reason\":4}}");
		((EldanoSession) ((EldanoApp) account.getApplication()).getSession()).onAPIMethodCompleted(1, answer);
		// Accepting the resend dialog sends the registration again, which the sent toast confirms.
		confirm(account.getString(R.string.account_resend_registration));
		assertEquals(account.getString(R.string.account_registration_sent), AccountSteps.toast());
	}

	@Test
	public void oldVersionsGetTheBannerAndUnsupportedOnesTheUpdate() throws Exception {
		final String email = AppDriver.registerBusiness();
		final EldanoApp app = AppDriver.app();
		// The installed versionName is changed before Login opens, so the version check runs
		// against it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.5";
		final AccountActivity account = AppDriver.openLogin();
		AppDriver.waitFor(() -> AccountSteps.shows(account, R.id.account_login_update_version), 20000);
		assertEquals(account.getString(R.string.app_version_update_available, "1.0"),
				((TextView) account.findViewById(R.id.account_login_update_messageid)).getText().toString());
		account.findViewById(R.id.account_login_update_version).performClick();
		// The banner starts an activity at the store details of this package.
		assertEquals("market://details?id=com.eldano.merchant", shadowOf(app).getNextStartedActivity().getDataString());
		// Without debug rights the version label opens nothing.
		account.findViewById(R.id.version_name).performClick();
		// Without debug rights no dialog is recorded.
		assertNull(ShadowDialog.getLatestDialog());
		// An available update can be put off: the banner offers its dismiss button.
		assertTrue(AccountSteps.shows(account, R.id.account_login_update_dismiss));
		account.findViewById(R.id.account_login_update_dismiss).performClick();
		// Dismissing hides the banner.
		assertFalse(AccountSteps.shows(account, R.id.account_login_update_version));

		// 0.5 is too old to sign in: the sign-in raises the deprecated dialog, and its positive
		// button also opens the store.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.5";
		AccountSteps.signIn(account, email, "secret1");
		confirm(account.getString(R.string.app_version_deprecated));
		assertEquals("market://details?id=com.eldano.merchant", shadowOf(app).getNextStartedActivity().getDataString());
		// After Back and a new tap on Sign in, the banner shows the deprecated message instead of
		// the update offer.
		account.onBackPressed();
		account.findViewById(R.id.welcome_button_signin).performClick();
		// A fixed one-second pause for the version check to finish.
		AppDriver.waitFor(() -> false, 1000);
		assertEquals(account.getString(R.string.app_version_deprecated),
				((TextView) account.findViewById(R.id.account_login_update_messageid)).getText().toString());
	}

	/** The app on a device that holds an account of the company domain (debug rights). */
	public static class DebugDeviceApp extends EldanoApp {
		@Override
		public void onCreate() {
			// The account is added before super.onCreate, so it is already on the device when the
			// app starts.
			shadowOf(AccountManager.get(this)).addAccount(new Account("dev@company.example", "com.google"));
			super.onCreate();
		}
	}

	@Test
	@Config(application = DebugDeviceApp.class)
	public void debugRightsSwitchTheBackendFromTheVersionLabel() throws Exception {
		final String email = AppDriver.registerBusiness();
		final AccountActivity account = AppDriver.openLogin();
		final TextView version = (TextView) account.findViewById(R.id.version_name);
		// The label's suffix names the current backend configuration, Test at first.
		assertTrue(version.getText().toString().endsWith(" - Test"));
		version.performClick();
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog marks the current configuration with its image.
		assertTrue(dialog.findViewById(R.id.config_type_test_image).isShown());
		dialog.findViewById(R.id.config_type_demo).performClick();
		AppDriver.idle();

		assertTrue(version.getText().toString().endsWith(" - Demo"));
		assertEquals(account.getString(R.string.app_config_toast_processing_done), ShadowToast.getTextOfLatestToast());
		final EldanoApp app = (EldanoApp) account.getApplication();
		// Choosing Demo switches both the config type and the backend URL, and sign-in still
		// reaches the calendar against that backend.
		assertEquals(ConfigType.Demo, app.getConfig().getConfigType());
		assertEquals(account.getString(R.string.backend_demo_php_url), app.getConfig().getBackendUrl());
		AccountSteps.signIn(account, email, "secret1");
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(CalendarActivity.class), 20000));
	}
}
