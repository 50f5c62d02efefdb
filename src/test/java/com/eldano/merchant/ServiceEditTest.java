package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.eldano.model.Service;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.backend.BackendServer;

/**
 * A service from the list's menu to its summary: create, edit and their checks, its staff, its
 * online toggle, its appointment rules and its deletion (ServiceActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEditTest {

	@Test
	public void createAndEditService() throws Exception {
		final ServiceListActivity list = openServices(AppDriver.signIn());
		tapMenu(list, R.id.servicelist_item_add);
		final Activity screen = next();
		type(screen, R.id.service_details_text_name, "Haircut");
		type(screen, R.id.service_text_price, "25");
		save(screen);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(screen).contains("$25.00 | 1 hour"), 10000));
		assertEquals(screen.getString(R.string.service_toast_operation_success), ShadowToast.getTextOfLatestToast());
		JSONObject stored = services(list).getJSONObject(0);
		assertEquals("Haircut", stored.getString("name"));
		assertEquals(25, stored.getDouble("price"), 0);
		assertEquals(60, stored.getInt("duration"));

		screen.findViewById(R.id.service_option_details).performClick();
		tapMenu(screen, R.id.item_edit);
		type(screen, R.id.service_text_price, "30");
		save(screen);
		assertTrue(AppDriver.waitFor(() -> services(list).optJSONObject(0).optDouble("price") == 30, 10000));
		assertTrue(AppDriver.screenText(screen).contains("$30.00"));
	}

	@Test
	public void insertKeepsTheInstructions() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final Service service = new Service();
		service.name = "Massage";
		service.instructions = "Bring a towel";
		app(calendar).getDataProvider().getService().insertService(service);
		assertTrue(AppDriver.waitFor(() -> service.serviceId > 0, 10000));
		assertEquals("Bring a towel", services(calendar).getJSONObject(0).getString("instructions"));
	}

	@Test
	public void badDetailsAreRefusedAndAnUnchangedSaveSendsNothing() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService(calendar, "Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		tapMenu(list, R.id.servicelist_item_add);
		final Activity screen = next();
		final EditText name = (EditText) screen.findViewById(R.id.service_details_text_name);
		final EditText price = (EditText) screen.findViewById(R.id.service_text_price);
		type(screen, R.id.service_text_price, "25");
		save(screen);
		assertEquals(screen.getString(R.string.service_error_details_name_empty), String.valueOf(name.getError()));
		type(screen, R.id.service_details_text_name, "Haircut");
		type(screen, R.id.service_text_price, "");
		save(screen);
		assertEquals(screen.getString(R.string.service_error_price_empty), String.valueOf(price.getError()));
		type(screen, R.id.service_text_price, "10001");
		save(screen);
		assertEquals(screen.getString(R.string.service_error_price_exceed_max), String.valueOf(price.getError()));
		assertEquals(1, services(list).length());

		// An existing service saved without a change: no update goes out, so no toast tells of one.
		final Activity service = openRow(list, "Manicure");
		service.findViewById(R.id.service_option_details).performClick();
		tapMenu(service, R.id.item_edit);
		type(service, R.id.service_details_text_name, "Manicure");
		final int toasts = ShadowToast.shownToastCount();
		save(service);
		AppDriver.waitFor(() -> false, 1000);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(AppDriver.screenText(service).contains(service.getString(R.string.service_title_edit_details)));
	}

	@Test
	public void staffSaveReturnsToTheSummary() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService(calendar, "Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Manicure");
		service.findViewById(R.id.service_option_staff).performClick();
		final ListView staff = (ListView) service.findViewById(R.id.staff_list);
		AppDriver.waitFor(() -> staff.getChildCount() > 0, 10000);
		staff.getChildAt(0).findViewById(R.id.staff_list_selected).performClick();
		save(service);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(service).contains(service.getString(R.string.service_option_staff_desc_one)), 10000));
		assertEquals(service.getString(R.string.service_toast_operation_success), ShadowToast.getTextOfLatestToast());
		final int serviceId = services(list).getJSONObject(0).getInt("service_id");
		final JSONArray offering = call(list, "getService.php", "what", "staff", "service_id", String.valueOf(serviceId)).getJSONArray("staff");
		assertEquals(app(list).getSession().getProfile().staffId, offering.getJSONObject(0).getInt("staff_id"));
	}

	@Test
	public void onlineToggleNeedsStaff() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService(calendar, "Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Manicure");
		final View toggle = service.findViewById(R.id.service_option_status_toggle);
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> toggle.isEnabled(), 10000));
		assertEquals(service.getString(R.string.service_status_online_fail_incomplete_staff), ShadowToast.getTextOfLatestToast());
		assertEquals(0, services(list).getJSONObject(0).getInt("status"));

		final int serviceId = services(list).getJSONObject(0).getInt("service_id");
		call(list, "putService.php", "what", "staff", "op", "update", "data",
				"{\"service_id\":" + serviceId + ",\"staff_list\":[" + app(list).getSession().getProfile().staffId + "]}");
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> toggle.isEnabled(), 10000));
		assertEquals(service.getString(R.string.service_status_online_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, services(list).getJSONObject(0).getInt("status"));
		assertTrue(AppDriver.screenText(service).contains(service.getString(R.string.service_option_status_online)));
	}

	@Test
	public void appointmentRulesAreSaved() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService(calendar, "Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Manicure");
		service.findViewById(R.id.service_option_appointment_rules).performClick();
		final Intent request = shadowOf(service).getNextStartedActivityForResult().intent;
		final SettingsActivity settings = AppDriver.launch(SettingsActivity.class, delivered(request));
		final ListView prefs = (ListView) settings.findViewById(android.R.id.list);
		// The second row is "Online booking", on by default: a tap turns it off.
		prefs.performItemClick(prefs.getChildAt(1), 1, 1);
		shadowOf(settings).clickMenuItem(android.R.id.home);
		shadowOf(service).receiveResult(request, Activity.RESULT_OK, delivered(shadowOf(settings).getResultIntent()));
		assertTrue(AppDriver.waitFor(() -> service.getString(R.string.common_message_appointment_rules_updated).equals(ShadowToast.getTextOfLatestToast()), 10000));
		final int serviceId = services(list).getJSONObject(0).getInt("service_id");
		final JSONArray stored = call(list, "getService.php", "what", "settings", "service_id", String.valueOf(serviceId)).getJSONArray("settings");
		boolean bookingOff = false;
		for (int i = 0; i < stored.length(); i++) {
			bookingOff |= stored.getJSONObject(i).getString("name").equals("service_disable_online_booking") && stored.getJSONObject(i).getBoolean("value");
		}
		assertTrue(bookingOff);
	}

	@Test
	public void deleteKeepsTheLastService() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService(calendar, "Manicure", 0);
		addService(calendar, "Pedicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Pedicure");
		tapMenu(service, R.id.item_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(service.getString(R.string.service_confirmation_delete_message_one, "Pedicure"), shadowOf(dialog).getMessage().toString());
		ServiceListTest.click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(service.getString(R.string.service_toast_delete_cancelled_one, "Pedicure"), ShadowToast.getTextOfLatestToast());
		tapMenu(service, R.id.item_delete);
		ServiceListTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(service.isFinishing());
		// The host leaves the finished screen listening, so its own toast may come last.
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(service.getString(R.string.service_toast_delete_done_one, "Pedicure")), 10000));
		assertEquals(1, services(list).length());
		assertEquals("Manicure", services(list).getJSONObject(0).getString("name"));

		final Activity only = openRow(list, "Manicure");
		tapMenu(only, R.id.item_delete);
		assertEquals(only.getString(R.string.service_cannot_delete_message_single), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// ---- helpers shared by the Service*Test classes ----

	/** Opens the services list from the side menu of the calendar. */
	static ServiceListActivity openServices(final Activity from) throws Exception {
		from.findViewById(R.id.item_services).performClick();
		final ServiceListActivity list = (ServiceListActivity) next();
		AppDriver.waitFor(() -> !AppDriver.screenText(list).contains(list.getString(R.string.common_loading)), 10000);
		return list;
	}

	/** Taps the list's row that shows the given name and returns the screen it opens. */
	static Activity openRow(final ServiceListActivity list, final String name) throws Exception {
		View row = find(list.findViewById(R.id.service_list), name);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		row.performClick();
		final Activity service = next();
		AppDriver.waitFor(() -> !AppDriver.screenText(service).contains(service.getString(R.string.common_loading)), 10000);
		return service;
	}

	/**
	 * Launches the activity that the app started last (past TopLevelActivity) with its intent as
	 * a device delivers it: parceled, so its extras are copies and not the sender's objects.
	 */
	static Activity next() throws Exception {
		Intent intent = null;
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			intent = started.getComponent().getClassName().equals(TopLevelActivity.class.getName()) ? intent : started;
		}
		return AppDriver.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), delivered(intent));
	}

	static Intent delivered(final Intent intent) {
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(ServiceEditTest.class.getClassLoader());
		return copy;
	}

	/** Stores a service of the signed-in business, as another device of it would. */
	static int addService(final Activity any, final String name, final int groupId) throws Exception {
		return call(any, "putService.php", "what", "service", "op", "insert", "data",
				"{\"name\":\"" + name + "\",\"group_id\":" + groupId + ",\"price\":20,\"duration\":30}").getJSONObject("data").getInt("service_id");
	}

	/** The first shown TextView whose text is the given one, or null. */
	static View find(final View view, final String text) {
		if (view instanceof android.widget.TextView && view.isShown() && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				final View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Selects an item of the options menu that the host built for the activity, as a tap on it does. */
	static void tapMenu(final Activity activity, final int id) throws Exception {
		AppDriver.waitFor(() -> true, 0);
		final Method sherlock = SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
		sherlock.setAccessible(true);
		final Object host = sherlock.invoke(activity);
		final Field wrapper = host.getClass().getDeclaredField("mMenu");
		wrapper.setAccessible(true);
		final Field menu = MenuWrapper.class.getDeclaredField("mNativeMenu");
		menu.setAccessible(true);
		final MenuItem item = ((Menu) menu.get(wrapper.get(host))).findItem(id);
		assertTrue("menu item shown", item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		AppDriver.waitFor(() -> true, 0);
	}

	static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
		AppDriver.waitFor(() -> true, 0);
	}

	/** Taps the "done" mark of the open action mode, which saves; a refused save reopens it later. */
	static void save(final Activity activity) {
		final View done = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
		assertTrue("action mode open", AppDriver.waitFor(() -> done != null && done.isShown(), 2000));
		done.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static EldanoApp app(final Activity activity) {
		return (EldanoApp) activity.getApplication();
	}

	static JSONArray services(final Activity any) {
		try {
			return call(any, "getServiceList.php").getJSONArray("services");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Posts a script to the backend replacement in the signed-in session and returns its answer. */
	static JSONObject call(final Activity any, final String script, final String... namesAndValues) throws Exception {
		final EldanoApp app = app(any);
		final StringBuilder body = new StringBuilder("merch_id=" + app.getSession().getProfile().merchId);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + BackendServer.start().getPort() + "/" + script).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Eldano-Session-Token", app.getSession().getToken());
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			final JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertFalse(answer.toString(), answer.getInt("result") != 0);
			return answer;
		}
	}
}
