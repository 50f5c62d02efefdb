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
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.eldano.merchant.calendar.ScheduleCanvas;
import com.eldano.ui.TimePicker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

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
		assertTrue(text, text.contains("Ann's Salon") && text.contains("Ann Owner | (514) 555-0100"));

		business.findViewById(R.id.business_option_details).performClick();
		assertEquals("Ann's Salon", label(business, R.id.business_details_label_business_name));
		assertEquals("H2X 1Y4 | Montreal | Quebec | Canada", label(business, R.id.business_details_label_address));
		assertTrue(menu(business, R.id.item_edit));

		type(business, R.id.business_details_text_name, "Ann's Studio");
		type(business, R.id.business_details_text_city, "Laval");
		done(business);
		assertTrue(settle(() -> "Ann's Studio".equals(label(business, R.id.business_details_label_business_name))));
		assertTrue(settle(() -> business.getString(R.string.business_toast_operation_success).equals(ShadowToast.getTextOfLatestToast())));
		final JSONObject stored = merchant(business);
		assertEquals("Ann's Studio", stored.getString("biz_name"));
		assertEquals("Laval", stored.getString("city"));
	}

	@Test
	public void detailsChecksInOrder() throws Exception {
		final BusinessActivity business = open();
		business.findViewById(R.id.business_option_details).performClick();
		menu(business, R.id.item_edit);
		final EditText name = (EditText) business.findViewById(R.id.business_details_text_name);
		final EditText phone = (EditText) business.findViewById(R.id.business_details_text_contact_phone);
		final EditText zip = (EditText) business.findViewById(R.id.business_details_text_pczip);

		// Only the first failing field of the code's order shows its message; nothing is sent.
		type(business, R.id.business_details_text_name, " ");
		type(business, R.id.business_details_text_contact_phone, "123");
		type(business, R.id.business_details_text_pczip, "12345");
		done(business);
		assertEquals(business.getString(R.string.common_error_business_name_empty), String.valueOf(name.getError()));
		assertNull(phone.getError());
		type(business, R.id.business_details_text_name, "Ann's Salon");
		done(business);
		assertEquals(business.getString(R.string.common_error_phone_invalid), String.valueOf(phone.getError()));
		assertNull(zip.getError());
		type(business, R.id.business_details_text_contact_phone, "514 555 0199");
		done(business);
		assertEquals(business.getString(R.string.common_error_pc_invalid), String.valueOf(zip.getError()));
		assertEquals("H2X 1Y4", merchant(business).getString("pczip"));

		// Fixed: stored; and a change undone before saving sends nothing.
		type(business, R.id.business_details_text_pczip, "h3b2y5");
		done(business);
		assertTrue(settle(() -> "H3B2Y5".equals(merchant(business).optString("pczip"))));
		menu(business, R.id.item_edit);
		type(business, R.id.business_details_text_city, "Laval");
		type(business, R.id.business_details_text_city, "Montreal");
		done(business);
		assertEquals(business.getString(R.string.business_toast_operation_no_change), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingHours() throws Exception {
		final BusinessActivity business = open();
		business.findViewById(R.id.business_option_schedule).performClick();
		final ScheduleCanvas canvas = find(business.findViewById(R.id.view_schedule), ScheduleCanvas.class);

		// Monday from the menu (9:00 to 18:00); Tuesday 10:00 and the touching 11:00 slot merge
		// into 10:00-12:00, edited to end at 17:00; Monday deleted.
		menu(business, R.id.item_add_timeblock);
		pick(0, 0);
		tap(canvas, 2, 10);
		pick(0, 0);
		tap(canvas, 2, 11);
		pick(0, 0);
		tap(canvas, 2, 10);
		option(0);
		pick(5, 1);
		tap(canvas, 1, 12);
		option(1);
		press(DialogInterface.BUTTON_POSITIVE);
		// Wednesday 10:00 set to end at 9:00 is refused.
		tap(canvas, 3, 10);
		pick(9, 0);
		assertEquals(business.getString(R.string.calendar_toast_schedule_cannot_start_after_end), ShadowToast.getTextOfLatestToast());
		done(business);

		assertTrue(settle(() -> hours(business).optJSONArray("workhours").length() > 0));
		final JSONArray hours = hours(business).getJSONArray("workhours");
		assertEquals(hours.toString(), 1, hours.length());
		assertEquals(2, hours.getJSONObject(0).getInt("weekday"));
		assertEquals("10:00-17:00", hours.getJSONObject(0).getString("start_ts") + "-" + hours.getJSONObject(0).getString("end_ts"));
		back(business);
		assertEquals(business.getString(R.string.business_option_details_schedule_one),
				label(business, R.id.business_option_schedule, R.id.business_main_info));
	}

	@Test
	public void hoursStoredElsewhereShowOnReload() throws Exception {
		final BusinessActivity business = open();
		postAs(business, "putMerchant.php", "what", "schedule", "op", "update", "version_api", "2", "data", "{\"wh_group_id\":"
				+ hours(business).getInt("wh_group_id") + ",\"status\":1,\"workhours\":[{\"start_ts\":\"9:00\",\"end_ts\":\"17:00\",\"weekday\":1},"
				+ "{\"start_ts\":\"9:00\",\"end_ts\":\"17:00\",\"weekday\":2}]}");
		business.findViewById(R.id.item_calendar).performClick();
		final Activity calendar = AppDriver.follow();
		calendar.findViewById(R.id.item_business).performClick();
		final BusinessActivity again = (BusinessActivity) AppDriver.follow();
		assertTrue(settle(() -> String.format(again.getString(R.string.business_option_details_schedule_many), 2)
				.equals(label(again, R.id.business_option_schedule, R.id.business_main_info))));
	}

	@Test
	public void goOnlineAndOffline() throws Exception {
		final BusinessActivity business = open();
		final ToggleButton toggle = (ToggleButton) business.findViewById(R.id.business_option_status_toggle);

		// Without services the backend keeps the business offline and says why.
		toggle.performClick();
		assertTrue(settle(() -> business.getString(R.string.business_status_online_fail_incomplete_services).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(toggle.isChecked());

		postAs(business, "putService.php", "what", "service", "op", "insert", "data", "{\"name\":\"Haircut\",\"price\":\"25\",\"duration\":30}");
		postAs(business, "putMerchant.php", "what", "schedule", "op", "update", "version_api", "2", "data", "{\"wh_group_id\":"
				+ hours(business).getInt("wh_group_id") + ",\"status\":1,\"workhours\":[{\"start_ts\":\"9:00\",\"end_ts\":\"17:00\",\"weekday\":1}]}");
		toggle.performClick();
		assertTrue(settle(() -> business.getString(R.string.business_status_online_success).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(toggle.isChecked());
		assertEquals(business.getString(R.string.business_option_status_online), label(business, R.id.business_option_status_info));
		assertEquals(1, merchant(business).getInt("status"));

		toggle.performClick();
		assertTrue(settle(() -> business.getString(R.string.business_status_offline_success).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, merchant(business).getInt("status"));
	}

	@Test
	public void onlineNeedsPhone() throws Exception {
		final BusinessActivity business = open(registerWithoutPhone());
		final ToggleButton toggle = (ToggleButton) business.findViewById(R.id.business_option_status_toggle);
		toggle.performClick();
		assertEquals(business.getString(R.string.business_status_online_fail_missing_phone), ShadowToast.getTextOfLatestToast());
		assertFalse(toggle.isChecked());
		assertTrue(toggle.isEnabled());
		assertEquals(0, merchant(business).getInt("status"));
	}

	@Test
	public void onlineRefusedOnceAdministrationMoved() throws Exception {
		final BusinessActivity business = open();
		final ToggleButton toggle = (ToggleButton) business.findViewById(R.id.business_option_status_toggle);
		final String email = "staff" + System.nanoTime() + "@shop.example";
		postAs(business, "putStaff.php", "what", "staff", "op", "insert", "data", "{\"firstname\":\"Sam\",\"lastname\":\"Staff\","
				+ "\"email\":\"" + email + "\",\"send_invite\":true}");
		final String code = new JSONObject(AppDriver.post("mail", "to", email)).getJSONObject("mail").getString("code");
		final String invite = new JSONObject(AppDriver.post("login.php", "what", "proceed_verif_invite", "login", email, "code", code)).getString("invite_id");
		AppDriver.post("login.php", "what", "proceed_invite", "login", email, "invite_id", invite, "account_mode", "new_account", "pwd", "secret2");
		final JSONArray staff = postAs(business, "getStaffList.php").getJSONArray("staff");
		postAs(business, "putStaff.php", "what", "merchant", "op", "update", "data", "{\"staff_id\":"
				+ staff.getJSONObject(staff.length() - 1).getInt("staff_id") + "}");
		toggle.performClick();
		assertTrue(settle(() -> business.getString(R.string.business_status_online_fail_unknown).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(toggle.isChecked());
		assertEquals(business.getString(R.string.business_option_status_offline), label(business, R.id.business_option_status_info));
	}

	@Test
	public void appointmentRules() throws Exception {
		final BusinessActivity business = open();
		final ShadowActivity.IntentForResult request = openRules(business);
		final SettingsActivity settings = enter(request);
		tapPreference(settings, "prefs_merch_enable_booking");
		tapPreference(settings, "prefs_merch_set_approval_mode");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		settle(() -> true);
		final PreferenceFragment rules = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("content");
		assertTrue(rules.findPreference("prefs_merch_set_approval_delay").isEnabled());
		assertEquals(settings.getResources().getStringArray(R.array.approval_modes)[2],
				String.valueOf(rules.findPreference("prefs_merch_set_approval_mode").getSummary()));
		home(settings);
		reply(business, request, settings);

		assertTrue(settle(() -> business.getString(R.string.business_toast_operation_success).equals(ShadowToast.getTextOfLatestToast())));
		final JSONArray stored = postAs(business, "getMerchant.php", "what", "settings").getJSONArray("settings");
		final StringBuilder values = new StringBuilder();
		for (int i = 0; i < stored.length(); i++) {
			values.append(stored.getJSONObject(i).getString("name")).append('=').append(stored.getJSONObject(i).get("value")).append(' ');
		}
		assertTrue(values.toString(), values.toString().contains("merch_set_approval_mode=2 ")
				&& values.toString().contains("biz_disable_online_booking=false "));
		assertTrue(business.findViewById(R.id.business_option_appointment_rules).isEnabled());
	}

	@Test
	public void rulesOpenAgainAfterBackOrNoChange() throws Exception {
		final BusinessActivity business = open();
		ShadowActivity.IntentForResult request = openRules(business);
		final SettingsActivity settings = enter(request);
		back(settings);
		reply(business, request, settings);
		request = openRules(business);
		final SettingsActivity unchanged = enter(request);
		home(unchanged);
		reply(business, request, unchanged);
		openRules(business);
	}

	@Test
	public void timeZoneAndSegmentPickers() throws Exception {
		AppDriver.post("wizNewAccount.php", "what", "c_account", "data", new JSONObject().put("account_type", 0)
				.put("seg_id", 2).put("segment", "Barber shop").put("email", "barber" + System.nanoTime() + "@shop.example")
				.put("password", "secret1").put("biz_name", "Barbers").toString());
		final BusinessActivity business = open();
		business.findViewById(R.id.business_option_details).performClick();
		menu(business, R.id.item_edit);

		business.findViewById(R.id.business_details_text_time_zone).performClick();
		settle(() -> true);
		chooseRow(((android.app.DialogFragment) business.getFragmentManager().findFragmentByTag("timeZoneSelect")).getDialog(),
				R.id.time_edit_find, "america/vancouver", R.id.time_zone_list);
		assertEquals("America/Vancouver", label(business, R.id.business_details_text_time_zone));
		business.findViewById(R.id.business_details_text_type).performClick();
		settle(() -> true);
		chooseRow(((DialogFragment) business.getSupportFragmentManager().findFragmentByTag("segmentSelect")).getDialog(),
				R.id.segment_edit_find, "barber", R.id.segment_list);
		assertEquals("Barber shop", label(business, R.id.business_details_text_type));
		done(business);

		assertTrue(settle(() -> "America/Vancouver".equals(label(business, R.id.business_details_label_time_zone))));
		assertEquals("Barber shop", label(business, R.id.business_details_label_business_type));
		final JSONObject stored = merchant(business);
		assertEquals("America/Vancouver Barber shop 2", stored.getString("timezone") + " " + stored.getString("segment") + " " + stored.getInt("seg_id"));
	}

	@Test
	public void shareApiKey() throws Exception {
		final BusinessActivity business = open();
		final String key = merchant(business).getString("apikey");
		business.findViewById(R.id.business_option_details).performClick();
		assertEquals(key, label(business, R.id.business_details_label_apikey));
		business.findViewById(R.id.business_details_apikey).performClick();
		settle(() -> true);
		final Dialog share = ((DialogFragment) business.getSupportFragmentManager().findFragmentByTag("shareApi")).getDialog();
		final EditText email = (EditText) share.findViewById(R.id.shareapi_email);

		share.findViewById(R.id.shareapi_button_send).performClick();
		assertEquals(business.getString(R.string.common_error_email_empty), String.valueOf(email.getError()));
		email.setText("dev@");
		share.findViewById(R.id.shareapi_button_send).performClick();
		assertEquals(business.getString(R.string.common_error_email_invalid), String.valueOf(email.getError()));
		email.setText("dev@studio.example");
		share.findViewById(R.id.shareapi_button_send).performClick();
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
		return open(AppDriver.signIn());
	}

	static BusinessActivity open(final Activity calendar) throws Exception {
		calendar.findViewById(R.id.item_business).performClick();
		final BusinessActivity business = (BusinessActivity) follow();
		assertTrue(settle(() -> !label(business, R.id.business_option_schedule, R.id.business_main_info)
				.equals(business.getString(R.string.common_loading))));
		return business;
	}

	/**
	 * Registers a business without a phone number, as the app's wizard does, and signs in from the
	 * app's start; gives the calendar that opens.
	 */
	static Activity registerWithoutPhone() throws Exception {
		final String email = "owner" + System.nanoTime() + "@shop.example";
		AppDriver.post("wizNewAccount.php", "what", "c_account", "data", new JSONObject().put("reg_type", 0).put("account_type", 0)
				.put("firstname", "Bob").put("lastname", "Owner").put("phone", "").put("seg_id", 1)
				.put("segment", "Hair salon").put("biz_name", "Bob's").put("country", "Canada").put("address", "2 Main Street")
				.put("city", "Montreal").put("prov_state", "QC").put("pczip", "H2X 1Y4").put("account_mode", "create_account")
				.put("email", email).put("password", "secret1").toString());
		AppDriver.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		final Activity account = AppDriver.waitForNext(10000);
		account.findViewById(R.id.welcome_button_signin).performClick();
		type(account, R.id.login_text_email, email);
		type(account, R.id.login_text_password, "secret1");
		account.findViewById(R.id.account_login_button_signin).performClick();
		AppDriver.waitFor(() -> AppDriver.hasStarted(CalendarActivity.class), 20000);
		return AppDriver.launchStarted(CalendarActivity.class);
	}

	/** Taps the appointment rules row; gives the settings request it starts. */
	static ShadowActivity.IntentForResult openRules(final BusinessActivity business) {
		assertTrue(business.findViewById(R.id.business_option_appointment_rules).isEnabled());
		business.findViewById(R.id.business_option_appointment_rules).performClick();
		final ShadowActivity.IntentForResult request = leave(business);
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		assertFalse(business.findViewById(R.id.business_option_appointment_rules).isEnabled());
		return request;
	}

	/** The controllers of the activities launched here, to move them through their lifecycle. */
	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

	/**
	 * Launches the activity that the app started last (past the TopLevelActivity trampoline and
	 * the other apps' activities).
	 */
	static Activity follow() throws Exception {
		Intent intent = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			final boolean shown = (next.getComponent() != null) && !next.getComponent().getClassName().equals(TopLevelActivity.class.getName());
			intent = shown ? next : intent;
		}
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), parceled(intent)).setup();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Takes the request of the activity that the caller started for a result; the caller goes to
	 * the background, as on a device.
	 */
	static ShadowActivity.IntentForResult leave(final Activity caller) {
		final ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		CONTROLLERS.get(caller).pause().stop();
		return request;
	}

	/** Launches the activity of a request (and drops it from the started activities left to follow). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T enter(final ShadowActivity.IntentForResult request) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class), parceled(request.intent)).setup();
		CONTROLLERS.put(controller.get(), controller);
		return (T) controller.get();
	}

	/** A copy of the intent as a device hands it over: through a parcel. */
	static Intent parceled(final Intent intent) {
		if (intent == null) {
			return null;
		}
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Hands a result back to the caller, which then comes back to the foreground. */
	static void reply(final Activity caller, final ShadowActivity.IntentForResult request, final int code, final Intent data) {
		shadowOf(caller).receiveResult(request.intent, code, parceled(data));
		CONTROLLERS.get(caller).restart().resume();
		settle(() -> true);
	}

	/** Hands the result of a finished activity back to the activity that started it. */
	static void reply(final Activity caller, final ShadowActivity.IntentForResult request, final Activity finished) {
		reply(caller, request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** In a picker dialog, types a filter and taps the first row left. */
	static void chooseRow(final Dialog dialog, final int findId, final String filter, final int listId) {
		((EditText) dialog.findViewById(findId)).setText(filter);
		final ListView list = (ListView) dialog.findViewById(listId);
		settle(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		settle(() -> true);
	}

	/** Taps a preference in the settings list. */
	static void tapPreference(final Activity settings, final String key) {
		settle(() -> true);
		final ListView list = find(settings.getWindow().getDecorView(), ListView.class);
		final Preference preference = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("content")).findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		settle(() -> true);
	}

	/** Taps the action bar's home (up) button. */
	static void home(final Activity activity) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		settle(() -> true);
	}

	/** Presses Back as a person does. */
	static void back(final Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle(() -> true);
	}

	/** Runs the main looper, with the clock going on as on a device, until the condition holds. */
	static boolean settle(final BooleanSupplier condition) {
		return AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		}, 10000);
	}

	static String label(final Activity activity, final int... ids) {
		View view = activity.findViewById(ids[0]);
		for (int i = 1; i < ids.length; i++) {
			view = view.findViewById(ids[i]);
		}
		return ((TextView) view).getText().toString();
	}

	static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Selects an item of the options menu as ActionBarSherlock does; false when it is hidden. */
	static boolean menu(final Activity activity, final int id) {
		final MenuBuilder menu = new MenuBuilder(activity);
		final android.support.v4.app.Watson host = (android.support.v4.app.Watson) activity;
		host.onCreatePanelMenu(0, menu);
		host.onPreparePanel(0, null, menu);
		return menu.findItem(id).isVisible() && host.onMenuItemSelected(0, menu.findItem(id));
	}

	/** Taps the done button of the action mode. */
	static void done(final Activity activity) {
		activity.getWindow().getDecorView().findViewById(Resources.getSystem()
				.getIdentifier("action_mode_close_button", "id", "android")).performClick();
	}

	/** The business as the backend keeps it. */
	static JSONObject merchant(final Activity activity) {
		try {
			return postAs(activity, "getMerchant.php", "what", "merchant").getJSONObject("merchant");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The backend's group of opening hours of the business. */
	static JSONObject hours(final Activity activity) {
		try {
			return postAs(activity, "getMerchant.php", "what", "schedules").getJSONArray("schedules").getJSONObject(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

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
		settle(() -> canvas.getWidth() > 0);
		final float dip = canvas.getResources().getDisplayMetrics().density;
		final float x = 25 * dip + (weekday + 0.5f) * (canvas.getWidth() - 25 * dip) / 7;
		final float y = 45 * dip + (hour + 0.5f) * (canvas.getHeight() - 45 * dip) / 24;
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		settle(() -> true);
	}

	/** The dialog shown last. */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** In the shown work hours picker, sets the end time when given (hour, 0 AM / 1 PM), then taps Set. */
	static void pick(final int endHour, final int endPm) {
		settle(() -> true);
		final AlertDialog picker = dialog();
		if (endHour > 0) {
			((TimePicker) picker.findViewById(R.id.schedule_end_time_picker)).setTime(endHour, 0, endPm);
		}
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses a button of the dialog shown last. */
	static void press(final int button) {
		dialog().getButton(button).performClick();
		settle(() -> true);
	}

	/** Chooses an item of the options dialog of a block of hours. */
	static void option(final int item) {
		final AlertDialog options = dialog();
		shadowOf(options).clickOnItem(item);
		settle(() -> true);
	}

	/** POSTs form fields as the signed-in app does (its session token and merchant). */
	static JSONObject postAs(final Activity activity, final String script, final String... namesAndValues) throws Exception {
		final Session session = ((EldanoApp) activity.getApplication()).getSession();
		final StringBuilder body = new StringBuilder("merch_id=" + session.getProfile().merchId);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"
				+ BackendServer.start().getPort() + "/" + script).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Eldano-Session-Token", session.getToken());
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
