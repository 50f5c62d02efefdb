/*
 * Drives the business screen as a user would and checks the result on the backend through
 * AppDriver's posts. Each test signs in or registers, then opens BusinessActivity from the side
 * menu through open, which waits until the schedule row no longer reads loading and AppDriver
 * reports every request answered. The tests then tap views, dialogs and preferences, and read the
 * stored business back with merchant, hours or a settings request. The dialog helpers pick, press
 * and option each act on the dialog shown last, so they must be called in the order the screen
 * opens its dialogs.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.eldano.merchant.calendar.ScheduleCanvas;
import com.eldano.ui.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The business jobs from the app's start: summary, details, opening hours, status, appointment
 * rules, the time zone and segment pickers and the API key.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {

	@Test
	public void editDetails() throws Exception {
		final BusinessActivity business = open();
		final String text = AppDriver.screenText(business);
		// The summary joins the contact name and phone with " | ", and the address label joins
		// postal code, city, province and country the same way.
		assertTrue(text, text.contains("Ann's Salon") && text.contains("Ann Owner | (514) 555-0100"));

		business.findViewById(R.id.business_option_details).performClick();
		assertEquals("Ann's Salon", AppDriver.text(business, R.id.business_details_label_business_name));
		assertEquals("H2X 1Y4 | Montreal | Quebec | Canada", AppDriver.text(business, R.id.business_details_label_address));
		// The edit menu item turns the detail labels into editable fields; Done then validates
		// them and saves.
		AppDriver.tapMenu(business, R.id.item_edit);

		AppDriver.type(business, R.id.business_details_text_name, "Ann's Studio");
		AppDriver.type(business, R.id.business_details_text_city, "Laval");
		AppDriver.done(business);
		// Saving goes through the backend asynchronously, so both the refreshed label and the
		// success toast are waited for.
		assertTrue(AppDriver.waitFor(() -> "Ann's Studio".equals(AppDriver.text(business, R.id.business_details_label_business_name)), 10000));
		assertTrue(AppDriver.waitFor(() -> business.getString(R.string.business_toast_operation_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The stored record is read back from the backend, not from the screen, to prove the
		// change was sent.
		final JSONObject stored = merchant();
		assertEquals("Ann's Studio", stored.getString("biz_name"));
		assertEquals("Laval", stored.getString("city"));
	}

	@Test
	public void detailsChecksInOrder() throws Exception {
		final BusinessActivity business = open();
		business.findViewById(R.id.business_option_details).performClick();
		AppDriver.tapMenu(business, R.id.item_edit);
		final EditText name = (EditText) business.findViewById(R.id.business_details_text_name);
		final EditText phone = (EditText) business.findViewById(R.id.business_details_text_contact_phone);
		final EditText zip = (EditText) business.findViewById(R.id.business_details_text_pczip);

		// Only the first failing field of the code's order shows its message; nothing is sent.
		AppDriver.type(business, R.id.business_details_text_name, " ");
		AppDriver.type(business, R.id.business_details_text_contact_phone, "123");
		AppDriver.type(business, R.id.business_details_text_pczip, "12345");
		AppDriver.done(business);
		// A single space counts as an empty name, and because the name is checked first, the
		// invalid phone gets no error yet.
		assertEquals(business.getString(R.string.common_error_business_name_empty), String.valueOf(name.getError()));
		assertNull(phone.getError());
		AppDriver.type(business, R.id.business_details_text_name, "Ann's Salon");
		AppDriver.done(business);
		assertEquals(business.getString(R.string.common_error_phone_invalid), String.valueOf(phone.getError()));
		assertNull(zip.getError());
		AppDriver.type(business, R.id.business_details_text_contact_phone, "514 555 0199");
		AppDriver.done(business);
		assertEquals(business.getString(R.string.common_error_pc_invalid), String.valueOf(zip.getError()));
		// Three refused saves leave the backend's postal code as it was, which shows that nothing
		// was sent.
		assertEquals("H2X 1Y4", merchant().getString("pczip"));

		// Fixed: stored; and a change undone before saving sends nothing.
		AppDriver.type(business, R.id.business_details_text_pczip, "h3b2y5");
		AppDriver.done(business);
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(business.getString(R.string.business_toast_operation_success)), 10000));
		// The lower-case code without a space is accepted and stored in upper case: "h3b2y5"
		// becomes "H3B2Y5".
		assertEquals("H3B2Y5", merchant().getString("pczip"));
		AppDriver.tapMenu(business, R.id.item_edit);
		AppDriver.type(business, R.id.business_details_text_city, "Laval");
		// The city is typed back to its stored value before Done, so the screen finds no change
		// and shows the no-change toast instead of saving.
		AppDriver.type(business, R.id.business_details_text_city, "Montreal");
		AppDriver.done(business);
		assertEquals(business.getString(R.string.business_toast_operation_no_change), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingHours() throws Exception {
		final BusinessActivity business = open();
		business.findViewById(R.id.business_option_schedule).performClick();
		// The grid is found by a depth-first walk of the schedule view, since it sits somewhere
		// inside that layout.
		final ScheduleCanvas canvas = find(business.findViewById(R.id.view_schedule), ScheduleCanvas.class);

		// Monday from the menu (9:00 to 18:00); Tuesday 10:00 and the touching 11:00 slot merge
		// into 10:00-12:00, edited to end at 17:00; Monday deleted.
		AppDriver.tapMenu(business, R.id.item_add_timeblock);
		// The add menu opens the hours picker with its defaults; pick(0, 0) keeps them and taps
		// Set, giving Monday 9:00 to 18:00.
		pick(0, 0);
		// Tuesday's 10:00 cell, then the 11:00 cell right below it; the two blocks touch and merge
		// into 10:00-12:00.
		tap(canvas, 2, 10);
		pick(0, 0);
		tap(canvas, 2, 11);
		pick(0, 0);
		// Tapping inside the existing block opens its options dialog instead of the picker; item 0
		// opens the picker to edit it.
		tap(canvas, 2, 10);
		option(0);
		// End hour 5 with 1 for PM sets the end to 17:00.
		pick(5, 1);
		// Monday's block at noon; option 1 and then the positive button delete it.
		tap(canvas, 1, 12);
		option(1);
		press(DialogInterface.BUTTON_POSITIVE);
		// Wednesday 10:00 set to end at 9:00 is refused.
		tap(canvas, 3, 10);
		// An end of 9 AM falls before the 10:00 start, so the picker refuses it with a toast and
		// Wednesday never gets a block.
		pick(9, 0);
		assertEquals(business.getString(R.string.calendar_toast_schedule_cannot_start_after_end), ShadowToast.getTextOfLatestToast());
		AppDriver.done(business);

		// The hours are saved asynchronously; the test first waits for them on the backend, then
		// for every pending request to be answered, before reading them.
		assertTrue(AppDriver.waitFor(() -> hours().optJSONArray("workhours").length() > 0, 10000));
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		final JSONArray hours = hours().getJSONArray("workhours");
		// Only Tuesday's 10:00-17:00 block remains: Monday was deleted and Wednesday refused.
		assertEquals(hours.toString(), 1, hours.length());
		assertEquals(2, hours.getJSONObject(0).getInt("weekday"));
		assertEquals("10:00-17:00", hours.getJSONObject(0).getString("start_ts") + "-" + hours.getJSONObject(0).getString("end_ts"));
		// Back leaves the hours editor, and the main row's summary uses the singular string for
		// one block.
		back(business);
		assertEquals(business.getString(R.string.business_option_details_schedule_one),
				AppDriver.text(business, R.id.business_option_schedule, R.id.business_main_info));
	}

	@Test
	public void hoursStoredElsewhereShowOnReload() throws Exception {
		final BusinessActivity business = open();
		// Two blocks are written straight to the backend into the business's own group, whose id
		// comes from hours().
		AppDriver.postSigned("putMerchant.php", "what", "schedule", "op", "update", "version_api", "2", "data", "{\"wh_group_id\":"
				+ hours().getInt("wh_group_id") + ",\"status\":1,\"workhours\":[{\"start_ts\":\"9:00\",\"end_ts\":\"17:00\",\"weekday\":1},"
				+ "{\"start_ts\":\"9:00\",\"end_ts\":\"17:00\",\"weekday\":2}]}");
		// Going to the calendar and back creates a new BusinessActivity, which must load the two
		// blocks and show the plural summary with the count 2.
		business.findViewById(R.id.item_calendar).performClick();
		final Activity calendar = AppDriver.follow();
		calendar.findViewById(R.id.item_business).performClick();
		final BusinessActivity again = (BusinessActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> String.format(again.getString(R.string.business_option_details_schedule_many), 2)
				.equals(AppDriver.text(again, R.id.business_option_schedule, R.id.business_main_info)), 10000));
	}

	@Test
	public void goOnlineAndOffline() throws Exception {
		final BusinessActivity business = open();
		final ToggleButton toggle = (ToggleButton) business.findViewById(R.id.business_option_status_toggle);

		// Without services the backend keeps the business offline and says why.
		toggle.performClick();
		// The backend refuses to go online while the business has no services, and the toggle
		// falls back to unchecked.
		assertTrue(AppDriver.waitFor(() -> business.getString(R.string.business_status_online_fail_incomplete_services).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(toggle.isChecked());

		// One service and one block of hours are added directly on the backend, so the next toggle
		// is accepted.
		AppDriver.postSigned("putService.php", "what", "service", "op", "insert", "data", "{\"name\":\"Haircut\",\"price\":\"25\",\"duration\":30}");
		AppDriver.postSigned("putMerchant.php", "what", "schedule", "op", "update", "version_api", "2", "data", "{\"wh_group_id\":"
				+ hours().getInt("wh_group_id") + ",\"status\":1,\"workhours\":[{\"start_ts\":\"9:00\",\"end_ts\":\"17:00\",\"weekday\":1}]}");
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> business.getString(R.string.business_status_online_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(toggle.isChecked());
		assertEquals(business.getString(R.string.business_option_status_online), AppDriver.text(business, R.id.business_option_status_info));
		// The backend's status is 1 once online, and 0 again after going offline.
		assertEquals(1, merchant().getInt("status"));

		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> business.getString(R.string.business_status_offline_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, merchant().getInt("status"));
	}

	@Test
	public void onlineNeedsPhone() throws Exception {
		final BusinessActivity business = open(registerWithoutPhone());
		final ToggleButton toggle = (ToggleButton) business.findViewById(R.id.business_option_status_toggle);
		toggle.performClick();
		// The missing-phone toast is read without waiting, and the backend still keeps status 0;
		// the toggle stays unchecked but usable.
		assertEquals(business.getString(R.string.business_status_online_fail_missing_phone), ShadowToast.getTextOfLatestToast());
		assertFalse(toggle.isChecked());
		assertTrue(toggle.isEnabled());
		assertEquals(0, merchant().getInt("status"));
	}

	@Test
	public void onlineRefusedOnceAdministrationMoved() throws Exception {
		final BusinessActivity business = open();
		final ToggleButton toggle = (ToggleButton) business.findViewById(R.id.business_option_status_toggle);
		// System.nanoTime keeps the staff email unique from run to run against the same backend.
		final String email = "staff" + System.nanoTime() + "@shop.example";
		AppDriver.postSigned("putStaff.php", "what", "staff", "op", "insert", "data", "{\"firstname\":\"Sam\",\"lastname\":\"Staff\","
				+ "\"email\":\"" + email + "\",\"send_invite\":true}");
		// The invite code is read from the backend's mail endpoint for that address, then used to
		// verify the invite and create the staff account.
		final String code = new JSONObject(AppDriver.post("mail", "to", email)).getJSONObject("mail").getString("code");
		final String invite = new JSONObject(AppDriver.post("login.php", "what", "proceed_verif_invite", "login", email, "code", code)).getString("invite_id");
		AppDriver.post("login.php", "what", "proceed_invite", "login", email, "invite_id", invite, "account_mode", "new_account", "pwd", "secret2");
		final JSONArray staff = AppDriver.postSigned("getStaffList.php").getJSONArray("staff");
		// The business's staff_id is set to the last entry of the staff list, moving the
		// administration to that account.
		AppDriver.postSigned("putStaff.php", "what", "merchant", "op", "update", "data", "{\"staff_id\":"
				+ staff.getJSONObject(staff.length() - 1).getInt("staff_id") + "}");
		toggle.performClick();
		// The refusal then comes back as the unknown-failure toast, and both the toggle and its
		// label stay offline.
		assertTrue(AppDriver.waitFor(() -> business.getString(R.string.business_status_online_fail_unknown).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(toggle.isChecked());
		assertEquals(business.getString(R.string.business_option_status_offline), AppDriver.text(business, R.id.business_option_status_info));
	}

	@Test
	public void appointmentRules() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// A 90-minute reminder is stored beforehand, so the cancelled edit below can be checked
		// against a known value.
		AppDriver.postSigned("putMerchant.php", "what", "merchant", "op", "update", "data", "{\"settings_json\":\"{\\\"merch_set_reminder_time\\\":90}\"}");
		final BusinessActivity business = open(calendar);
		// openRules returns the start-for-result request, and AppDriver.enter runs
		// SettingsActivity from it.
		final ShadowActivity.IntentForResult request = openRules(business);
		final SettingsActivity settings = AppDriver.enter(request);
		tapPreference(settings, "prefs_merch_enable_booking");
		tapPreference(settings, "prefs_merch_set_approval_mode");
		// Item 2 of the approval mode list enables the approval delay and makes that mode's name
		// the summary.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		AppDriver.idle();
		final PreferenceFragment rules = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("content");
		assertTrue(rules.findPreference("prefs_merch_set_approval_delay").isEnabled());
		assertEquals(settings.getResources().getStringArray(R.array.approval_modes)[2],
				String.valueOf(rules.findPreference("prefs_merch_set_approval_mode").getSummary()));
		// The reminder's unit turned from minutes to hours, then Cancel: the reminder stays as it was.
		tapPreference(settings, "prefs_merch_set_reminder_time");
		final AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
		// The index picker is moved to index 1 through its internal setter, reached by reflection,
		// to turn the unit from minutes to hours; Cancel must then throw this away.
		ReflectionHelpers.callInstanceMethod(reminder.findViewById(R.id.index_picker), "setValueInternal",
				ClassParameter.from(int.class, 1), ClassParameter.from(boolean.class, true));
		reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		AppDriver.home(settings);
		// reply hands the settings screen's result back to the business for the original request,
		// and that result triggers the save.
		AppDriver.reply(business, request, settings);

		assertTrue(AppDriver.waitFor(() -> business.getString(R.string.business_toast_operation_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		final JSONArray stored = AppDriver.postSigned("getMerchant.php", "what", "settings").getJSONArray("settings");
		// Each setting becomes "name=value " with a trailing space, so a check such as
		// "merch_set_reminder_time=90 " cannot also match 900.
		final StringBuilder values = new StringBuilder();
		for (int i = 0; i < stored.length(); i++) {
			values.append(stored.getJSONObject(i).getString("name")).append('=').append(stored.getJSONObject(i).get("value")).append(' ');
		}
		assertTrue(values.toString(), values.toString().contains("merch_set_approval_mode=2 ")
				&& values.toString().contains("merch_set_reminder_time=90 ")
				&& values.toString().contains("biz_disable_online_booking=true "));
		// The rules row disabled by openRules must be enabled again once the result has come back.
		assertTrue(business.findViewById(R.id.business_option_appointment_rules).isEnabled());
	}

	@Test
	public void rulesOpenAgainAfterBackOrNoChange() throws Exception {
		final BusinessActivity business = open();
		ShadowActivity.IntentForResult request = openRules(business);
		final SettingsActivity settings = AppDriver.enter(request);
		// Leaving with Back, and then with Home and nothing changed, must each hand a result back;
		// openRules asserts that the row is enabled before every tap, so the last call proves both
		// cases.
		back(settings);
		AppDriver.reply(business, request, settings);
		request = openRules(business);
		final SettingsActivity unchanged = AppDriver.enter(request);
		AppDriver.home(unchanged);
		AppDriver.reply(business, request, unchanged);
		openRules(business);
	}

	@Test
	public void timeZoneAndSegmentPickers() throws Exception {
		// A barber shop account with segment id 2 is registered first; the test itself signs in
		// through open as usual.
		AppDriver.post("wizNewAccount.php", "what", "c_account", "data", new JSONObject().put("account_type", 0)
				.put("seg_id", 2).put("segment", "Barber shop").put("email", "barber" + System.nanoTime() + "@shop.example")
				.put("password", "secret1").put("biz_name", "Barbers").toString());
		final BusinessActivity business = open();
		business.findViewById(R.id.business_option_details).performClick();
		AppDriver.tapMenu(business, R.id.item_edit);

		business.findViewById(R.id.business_details_text_time_zone).performClick();
		AppDriver.idle();
		// The time zone picker is a framework DialogFragment and the segment picker a support one,
		// so each is looked up in its own fragment manager.
		chooseRow(((android.app.DialogFragment) business.getFragmentManager().findFragmentByTag("timeZoneSelect")).getDialog(),
				R.id.time_edit_find, "america/vancouver", R.id.time_zone_list);
		assertEquals("America/Vancouver", AppDriver.text(business, R.id.business_details_text_time_zone));
		business.findViewById(R.id.business_details_text_type).performClick();
		AppDriver.idle();
		chooseRow(((DialogFragment) business.getSupportFragmentManager().findFragmentByTag("segmentSelect")).getDialog(),
				R.id.segment_edit_find, "barber", R.id.segment_list);
		assertEquals("Barber shop", AppDriver.text(business, R.id.business_details_text_type));
		AppDriver.done(business);

		assertTrue(AppDriver.waitFor(() -> "America/Vancouver".equals(AppDriver.text(business, R.id.business_details_label_time_zone)), 10000));
		assertEquals("Barber shop", AppDriver.text(business, R.id.business_details_label_business_type));
		final JSONObject stored = merchant();
		// Time zone, segment name and segment id are checked together in one string, so a failure
		// shows all three.
		assertEquals("America/Vancouver Barber shop 2", stored.getString("timezone") + " " + stored.getString("segment") + " " + stored.getInt("seg_id"));
	}

	@Test
	public void shareApiKey() throws Exception {
		final BusinessActivity business = open();
		final String key = merchant().getString("apikey");
		business.findViewById(R.id.business_option_details).performClick();
		assertEquals(key, AppDriver.text(business, R.id.business_details_label_apikey));
		business.findViewById(R.id.business_details_apikey).performClick();
		AppDriver.idle();
		final Dialog share = ((DialogFragment) business.getSupportFragmentManager().findFragmentByTag("shareApi")).getDialog();
		final EditText email = (EditText) share.findViewById(R.id.shareapi_email);

		share.findViewById(R.id.shareapi_button_send).performClick();
		// Send with an empty address shows the empty error, and "dev@" the invalid one; only a
		// valid address starts the mail.
		assertEquals(business.getString(R.string.common_error_email_empty), String.valueOf(email.getError()));
		email.setText("dev@");
		share.findViewById(R.id.shareapi_button_send).performClick();
		assertEquals(business.getString(R.string.common_error_email_invalid), String.valueOf(email.getError()));
		email.setText("dev@studio.example");
		share.findViewById(R.id.shareapi_button_send).performClick();
		// The send intent is read from the application's started activities and must carry the
		// address and end with the API key.
		final Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("dev@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + key));
	}

	//############################################################################################
	// Helpers
	//############################################################################################

	/** Signs in and opens the business from the side menu, once it is loaded. */
	static BusinessActivity open() throws Exception {
		// Signs in with AppDriver's default account, then opens the business.
		return open(AppDriver.signIn());
	}

	static BusinessActivity open(final Activity calendar) throws Exception {
		calendar.findViewById(R.id.item_business).performClick();
		final BusinessActivity business = (BusinessActivity) AppDriver.follow();
		// The wait ends only when the schedule summary no longer reads loading and AppDriver has
		// no request pending, so tests start from a loaded screen.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.text(business, R.id.business_option_schedule, R.id.business_main_info)
				.equals(business.getString(R.string.common_loading)) && AppDriver.answered(), 10000));
		return business;
	}

	/**
	 * Registers a business without a phone number, as the app's wizard does, and signs in from the
	 * app's start; gives the calendar that opens.
	 */
	static Activity registerWithoutPhone() throws Exception {
		final String email = "owner" + System.nanoTime() + "@shop.example";
		// The empty phone is what onlineNeedsPhone depends on; the unique email lets the account
		// be created on every run.
		AppDriver.post("wizNewAccount.php", "what", "c_account", "data", new JSONObject().put("reg_type", 0).put("account_type", 0)
				.put("firstname", "Bob").put("lastname", "Owner").put("phone", "").put("seg_id", 1)
				.put("segment", "Hair salon").put("biz_name", "Bob's").put("country", "Canada").put("address", "2 Main Street")
				.put("city", "Montreal").put("prov_state", "QC").put("pczip", "H2X 1Y4").put("account_mode", "create_account")
				.put("email", email).put("password", "secret1").toString());
		return AppDriver.signIn(email);
	}

	/** Taps the appointment rules row; gives the settings request it starts. */
	static ShadowActivity.IntentForResult openRules(final BusinessActivity business) {
		// The row must be enabled before the tap and disabled while the settings screen is open;
		// AppDriver.leave gives the start-for-result request.
		assertTrue(business.findViewById(R.id.business_option_appointment_rules).isEnabled());
		business.findViewById(R.id.business_option_appointment_rules).performClick();
		final ShadowActivity.IntentForResult request = AppDriver.leave(business);
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		assertFalse(business.findViewById(R.id.business_option_appointment_rules).isEnabled());
		return request;
	}

	/** In a picker dialog, types a filter and taps the first row left. */
	static void chooseRow(final Dialog dialog, final int findId, final String filter, final int listId) {
		((EditText) dialog.findViewById(findId)).setText(filter);
		final ListView list = (ListView) dialog.findViewById(listId);
		// The result of the wait is ignored: if the filter leaves more than one row, the first row
		// is tapped anyway.
		AppDriver.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
		// The row view is built from the adapter and clicked directly, which runs its click
		// handler.
		list.getAdapter().getView(0, null, list).performClick();
		AppDriver.idle();
	}

	/** Taps a preference in the settings list. */
	static void tapPreference(final Activity settings, final String key) {
		AppDriver.idle();
		// The preference is matched by identity against the adapter's items; if the key is not
		// found, nothing is tapped and no error is raised.
		final ListView list = find(settings.getWindow().getDecorView(), ListView.class);
		final Preference preference = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("content")).findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		AppDriver.idle();
	}

	/** Presses Back as a person does. */
	static void back(final Activity activity) {
		// A down and an up event together make one Back press, as the activity's key handling
		// expects.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	/** The business as the backend keeps it. */
	static JSONObject merchant() {
		// Checked exceptions become AssertionError, so the helper can be used inside waitFor
		// lambdas, as hours() is.
		try {
			return AppDriver.postSigned("getMerchant.php", "what", "merchant").getJSONObject("merchant");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The backend's group of opening hours of the business. */
	static JSONObject hours() {
		try {
			// Only the first schedule group is read; the tests assume the business has that one
			// group.
			return AppDriver.postSigned("getMerchant.php", "what", "schedules").getJSONArray("schedules").getJSONObject(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first search that returns the view itself if it is of the type, else the first match
	 * among its descendants, or null when there is none.
	 */
	static <T> T find(final View view, final Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; (view instanceof ViewGroup) && i < ((ViewGroup) view).getChildCount(); i++) {
			final T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the hour cell of a weekday in the schedule grid. */
	static void tap(final View canvas, final int weekday, final int hour) {
		// The grid has a 25 dp hour column and a 45 dp header, then 7 day columns and 24 hour
		// rows, and the tap lands in the middle of a cell; at density 1 with 725 by 1005 pixels,
		// weekday 2 at hour 10 gives x = 25 + 2.5 * 700 / 7 = 275 and y = 45 + 10.5 * 960 / 24 =
		// 465.
		AppDriver.waitFor(() -> canvas.getWidth() > 0, 10000);
		final float dip = canvas.getResources().getDisplayMetrics().density;
		final float x = 25 * dip + (weekday + 0.5f) * (canvas.getWidth() - 25 * dip) / 7;
		final float y = 45 * dip + (hour + 0.5f) * (canvas.getHeight() - 45 * dip) / 24;
		// The up event follows the down event after 10 ms at the same point, so the canvas sees a
		// short tap.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.idle();
	}

	/** The dialog shown last. */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** In the shown work hours picker, sets the end time when given (hour, 0 AM / 1 PM), then taps Set. */
	static void pick(final int endHour, final int endPm) {
		AppDriver.idle();
		final AlertDialog picker = dialog();
		// An end hour of 0 leaves the picker's end time as shown; otherwise endPm 1 means PM, so
		// pick(5, 1) sets 17:00.
		if (endHour > 0) {
			((TimePicker) picker.findViewById(R.id.schedule_end_time_picker)).setTime(endHour, 0, endPm);
		}
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses a button of the dialog shown last. */
	static void press(final int button) {
		// Clicks the button of whichever dialog is latest, then lets the main looper run what the
		// click posted.
		dialog().getButton(button).performClick();
		AppDriver.idle();
	}

	/** Chooses an item of the options dialog of a block of hours. */
	static void option(final int item) {
		final AlertDialog options = dialog();
		// Robolectric's shadow clicks a list item of the latest dialog by its position.
		shadowOf(options).clickOnItem(item);
		AppDriver.idle();
	}
}
