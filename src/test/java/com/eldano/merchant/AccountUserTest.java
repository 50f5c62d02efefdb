/*
 * Drives the My account screen through its views under Robolectric and checks the outcome at the
 * backend by posting with the signed-in session's token. openMyAccount signs in and follows the
 * side menu's gear to the screen. change fills the change-password page's three fields and presses
 * proceed, clearing toasts first so the next toast read belongs to that attempt. stored reads one
 * setting back from getSystem.php. The password test walks the checks in order (empty old
 * password, too short, mismatch, then refused by the backend) before a valid change.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My account (UserActivity): the summary, the password change, and its menu's settings and
 * feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountUserTest {

	private static final int PAGE = R.id.view_change_password;

	/** Signs in and opens My account from the side menu's gear. */
	private static Activity openMyAccount() throws Exception {
		AppDriver.signIn().findViewById(R.id.item_account_settings).performClick();
		final Activity user = AppDriver.follow();
		// The condition is never true, so this only runs the main looper for 500 ms to let the new
		// screen finish loading before the tests read it.
		AppDriver.waitFor(() -> false, 500);
		return user;
	}

	private static void change(final Activity user, final String old, final String password, final String confirmation) {
		// AccountSteps.toast waits until any toast exists, so a toast left from an earlier attempt
		// would otherwise be returned at once.
		ShadowToast.reset();
		AccountSteps.type(user, PAGE, R.id.user_old_password, old);
		AccountSteps.type(user, PAGE, R.id.user_new_password, password);
		AccountSteps.type(user, PAGE, R.id.user_new_password_verif, confirmation);
		AccountSteps.click(user, PAGE, R.id.change_password_proceed);
	}

	/** A setting of the signed-in user as the backend keeps it. */
	private static JSONObject stored(final EldanoApp app, final String name) throws Exception {
		// Reads the type 4 settings of the session's business and scans its data array by name;
		// null is returned when no entry has that name.
		final JSONArray settings = AppDriver.postAs(app.getSession().getToken(), "getSystem.php", "what", "settings",
				"type", "4", "merch_id", String.valueOf(app.getSession().getProfile().merchId)).getJSONArray("data");
		for (int i = 0; i < settings.length(); i++) {
			if (settings.getJSONObject(i).getString("name").equals(name)) {
				return settings.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void myAccountShowsTheAddressAndChangesThePassword() throws Exception {
		final Activity user = openMyAccount();
		final String email = ((EldanoApp) user.getApplication()).getAppPersistence().getLoginEmail();
		assertTrue(AppDriver.screenText(user).contains(email));
		user.findViewById(R.id.user_option_credentials).performClick();
		assertTrue(AccountSteps.shows(user, PAGE));
		// Each attempt breaks exactly one rule, and the test expects that rule's error on the
		// field it belongs to; "short" is refused as too short while the six-character "secret2"
		// passes.
		change(user, "", "secret2", "secret2");
		assertEquals(user.getString(R.string.account_error_credentials_password_empty), AccountSteps.error(user, PAGE, R.id.user_old_password));
		change(user, "secret1", "short", "short");
		assertEquals(user.getString(R.string.account_error_credentials_password_tooshort), AccountSteps.error(user, PAGE, R.id.user_new_password));
		change(user, "secret1", "secret2", "secret3");
		assertEquals(user.getString(R.string.account_error_credentials_password_nomatch), AccountSteps.error(user, PAGE, R.id.user_new_password_verif));
		// The wrong old password passes the local checks, so the refusal comes from the backend
		// and shows as a toast rather than a field error.
		change(user, "wrong1", "secret2", "secret2");
		assertEquals(user.getString(R.string.user_toast_change_password_failed), AccountSteps.toast());

		user.findViewById(R.id.user_option_credentials).performClick();
		change(user, "secret1", "secret2", "secret2");
		assertEquals(user.getString(R.string.user_toast_change_password_success), AccountSteps.toast());
		assertTrue(AccountSteps.shows(user, R.id.view_summary));
		// A refused sign-in answers refused_reason 1; the new password signs in and reports one
		// profile.
		assertEquals(1, AccountSteps.login(email, "secret1").getInt("refused_reason"));
		assertEquals(1, AccountSteps.login(email, "secret2").getInt("number_profile"));
	}

	@Test
	public void settingsAndFeedbackFromTheMenu() throws Exception {
		final Activity user = openMyAccount();
		final EldanoApp app = (EldanoApp) user.getApplication();
		AppDriver.tapMenu(user, R.id.subitem_options_settings);
		// The settings screen is started for a result: enter launches it from that request and
		// reply later returns its result to My account.
		final ShadowActivity.IntentForResult request = shadowOf(user).getNextStartedActivityForResult();
		final Activity settings = AppDriver.enter(request);
		final ListView list = (ListView) settings.findViewById(android.R.id.list);
		// The test expects item 1 to turn the notification sound off and item 0 to open the
		// update-interval picker, read as the latest dialog.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppDriver.idle();
		final AlertDialog frequency = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) frequency.findViewById(R.id.number_picker)).setValue(10);
		frequency.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		AppDriver.home(settings);
		AppDriver.reply(user, request, settings);
		// Waits until the returned result reaches the app's shared settings, so the backend is
		// read only after the change was sent.
		AppDriver.waitFor(() -> !app.getSharedData().applicationSettings.isSoundEnabled, 20000);

		assertEquals(10, stored(app, "app_alert_update_interval").getInt("value"));
		assertFalse(stored(app, "app_alert_enable_notification_sound").getBoolean("enabled"));

		AppDriver.tapMenu(user, R.id.subitem_options_feedback);
		final Dialog feedback = ShadowDialog.getLatestDialog();
		((EditText) feedback.findViewById(R.id.feedback_text_details)).setText("The calendar is great.");
		// Cleared so the toast compared below is the feedback's own.
		ShadowToast.reset();
		feedback.findViewById(R.id.feedback_button_send).performClick();
		assertEquals(user.getString(R.string.feedback_toast_success), AccountSteps.toast());
	}
}
