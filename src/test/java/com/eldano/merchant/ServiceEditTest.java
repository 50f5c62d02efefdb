/*
 * Drives the service screens against the backend: a service is created and edited through its
 * summary screen, its details are checked, staff are assigned, it is put online, its appointment
 * rules are set, and it is deleted. Each test signs in, may store services directly with
 * addService, opens the list from the side menu and a row with openRow, and reads the stored
 * result back with services() or a signed getService.php call. The helpers at the end are also
 * used by the other service test classes.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.eldano.model.Service;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A service from the list's menu to its summary: create, edit and their checks, its staff, its
 * online toggle, its appointment rules and its deletion (ServiceActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEditTest {

	@Test
	public void createAndEditService() throws Exception {
		final ServiceListActivity list = openServices(AppDriver.signIn());
		AppDriver.tapMenu(list, R.id.servicelist_item_add);
		final Activity screen = AppDriver.follow();
		AppDriver.type(screen, R.id.service_details_text_name, "Haircut");
		AppDriver.type(screen, R.id.service_text_price, "25");
		AppDriver.done(screen);
		// No duration was typed, so the new service takes a one-hour default: the summary shows
		// "$25.00 | 1 hour" and the stored duration is 60.
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(screen).contains("$25.00 | 1 hour"), 10000));
		assertEquals(screen.getString(R.string.service_toast_operation_success), ShadowToast.getTextOfLatestToast());
		// Index 0 is taken as the new service, because this test stored no other.
		JSONObject stored = services().getJSONObject(0);
		assertEquals("Haircut", stored.getString("name"));
		assertEquals(25, stored.getDouble("price"), 0);
		assertEquals(60, stored.getInt("duration"));

		// Its staff saved, then its rules opened and closed: the summary still counts the staff.
		assignFirstStaff(screen);
		screen.findViewById(R.id.service_option_appointment_rules).performClick();
		// The rules screen is started for a result: leave takes the request, enter starts
		// SettingsActivity from it, and reply hands its result back to the summary; waiting on
		// answered comes before the staff count is checked again.
		final ShadowActivity.IntentForResult request = AppDriver.leave(screen);
		final SettingsActivity settings = AppDriver.enter(request);
		AppDriver.home(settings);
		AppDriver.reply(screen, request, settings);
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		assertTrue(AppDriver.screenText(screen).contains(screen.getString(R.string.service_option_staff_desc_one)));

		screen.findViewById(R.id.service_option_details).performClick();
		AppDriver.tapMenu(screen, R.id.item_edit);
		AppDriver.type(screen, R.id.service_text_price, "1200");
		AppDriver.done(screen);
		// The price 1200 is shown with a thousands separator, as "$1,200.00".
		assertTrue(AppDriver.waitFor(() -> services().optJSONObject(0).optDouble("price") == 1200, 10000));
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		assertTrue(AppDriver.screenText(screen).contains("$1,200.00"));

		// The editor shows the price formatted ("$1,200.00") and reads it back as it is.
		AppDriver.tapMenu(screen, R.id.item_edit);
		// Only the description changes here; the stored price must stay 1200, so the formatted
		// "$1,200.00" in the editor is read back as the same number.
		AppDriver.type(screen, R.id.service_text_description, "Wash and cut");
		AppDriver.done(screen);
		assertTrue(AppDriver.waitFor(() -> services().optJSONObject(0).optString("short_desc").equals("Wash and cut"), 10000));
		assertEquals(1200, services().getJSONObject(0).getDouble("price"), 0);

		// A price such as 19.99 is kept to the cent.
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		// Waiting on answered first lets the previous save finish before the editor opens again.
		AppDriver.tapMenu(screen, R.id.item_edit);
		AppDriver.type(screen, R.id.service_text_price, "19.99");
		AppDriver.done(screen);
		// The stored price is compared within 0.001 because it is read as a double.
		assertTrue(AppDriver.waitFor(() -> Math.abs(services().optJSONObject(0).optDouble("price") - 19.99) < 0.001, 10000));
	}

	@Test
	public void insertKeepsTheInstructions() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final Service service = new Service();
		service.name = "Massage";
		service.instructions = "Bring a towel";
		// The service is inserted through the app's data provider rather than the screens; the
		// test polls until serviceId is set, then checks that the backend kept the instructions.
		AppDriver.app().getDataProvider().getService().insertService(service);
		assertTrue(AppDriver.waitFor(() -> service.serviceId > 0, 10000));
		assertEquals("Bring a towel", services().getJSONObject(0).getString("instructions"));
	}

	@Test
	public void badDetailsAreRefusedAndAnUnchangedSaveSendsNothing() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// The extra Manicure service gives the test an existing row to open later; the refused
		// saves must add nothing, so exactly one service stays stored.
		addService("Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		AppDriver.tapMenu(list, R.id.servicelist_item_add);
		final Activity screen = AppDriver.follow();
		final EditText name = (EditText) screen.findViewById(R.id.service_details_text_name);
		final EditText price = (EditText) screen.findViewById(R.id.service_text_price);
		AppDriver.type(screen, R.id.service_text_price, "25");
		// Empty name, empty price and a price of 10001 are each refused with their own field
		// error; 10001 is over the allowed maximum.
		AppDriver.done(screen);
		assertEquals(screen.getString(R.string.service_error_details_name_empty), String.valueOf(name.getError()));
		AppDriver.type(screen, R.id.service_details_text_name, "Haircut");
		AppDriver.type(screen, R.id.service_text_price, "");
		AppDriver.done(screen);
		assertEquals(screen.getString(R.string.service_error_price_empty), String.valueOf(price.getError()));
		AppDriver.type(screen, R.id.service_text_price, "10001");
		AppDriver.done(screen);
		assertEquals(screen.getString(R.string.service_error_price_exceed_max), String.valueOf(price.getError()));
		assertEquals(1, services().length());

		// An existing service saved without a change: no update goes out, so no toast tells of one.
		final Activity service = openRow(list, "Manicure");
		service.findViewById(R.id.service_option_details).performClick();
		AppDriver.tapMenu(service, R.id.item_edit);
		AppDriver.type(service, R.id.service_details_text_name, "Manicure");
		final int toasts = ShadowToast.shownToastCount();
		AppDriver.done(service);
		// A condition that is never true makes waitFor simply wait one second; after that, an
		// unchanged toast count and the still-shown edit title show that nothing was sent.
		AppDriver.waitFor(() -> false, 1000);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(AppDriver.screenText(service).contains(service.getString(R.string.service_title_edit_details)));
	}

	@Test
	public void staffSaveReturnsToTheSummary() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService("Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Manicure");
		assignFirstStaff(service);
		assertEquals(service.getString(R.string.service_toast_operation_success), ShadowToast.getTextOfLatestToast());
		final int serviceId = services().getJSONObject(0).getInt("service_id");
		// The service's staff are read back with a signed getService.php call, and the first entry
		// must be the signed-in profile's staff id.
		final JSONArray offering = AppDriver.postSigned("getService.php", "what", "staff", "service_id", String.valueOf(serviceId)).getJSONArray("staff");
		assertEquals(AppDriver.app().getSession().getProfile().staffId, offering.getJSONObject(0).getInt("staff_id"));
	}

	@Test
	public void onlineToggleNeedsStaff() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService("Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Manicure");
		final View toggle = service.findViewById(R.id.service_option_status_toggle);
		// A service with no staff cannot go online; the test waits until the toggle is enabled
		// again before it reads the failure toast and the stored status 0.
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> toggle.isEnabled(), 10000));
		assertEquals(service.getString(R.string.service_status_online_fail_incomplete_staff), ShadowToast.getTextOfLatestToast());
		assertEquals(0, services().getJSONObject(0).getInt("status"));

		final int serviceId = services().getJSONObject(0).getInt("service_id");
		// Staff are then assigned directly on the backend, after which the same toggle succeeds
		// and the stored status becomes 1.
		AppDriver.postSigned("putService.php", "what", "staff", "op", "update", "data",
				"{\"service_id\":" + serviceId + ",\"staff_list\":[" + AppDriver.app().getSession().getProfile().staffId + "]}");
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> toggle.isEnabled(), 10000));
		assertEquals(service.getString(R.string.service_status_online_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, services().getJSONObject(0).getInt("status"));
		assertTrue(AppDriver.screenText(service).contains(service.getString(R.string.service_option_status_online)));
	}

	@Test
	public void appointmentRulesAreSaved() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService("Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Manicure");
		service.findViewById(R.id.service_option_appointment_rules).performClick();
		final ShadowActivity.IntentForResult request = shadowOf(service).getNextStartedActivityForResult();
		final SettingsActivity settings = AppDriver.enter(request);
		final ListView prefs = (ListView) settings.findViewById(android.R.id.list);
		// The second row is "Online booking", on by default: a tap turns it off.
		prefs.performItemClick(prefs.getChildAt(1), 1, 1);
		AppDriver.home(settings);
		AppDriver.reply(service, request, settings);
		assertTrue(AppDriver.waitFor(() -> service.getString(R.string.common_message_appointment_rules_updated).equals(ShadowToast.getTextOfLatestToast()), 10000));
		final int serviceId = services().getJSONObject(0).getInt("service_id");
		final JSONArray stored = AppDriver.postSigned("getService.php", "what", "settings", "service_id", String.valueOf(serviceId)).getJSONArray("settings");
		boolean bookingOff = false;
		// The stored settings are scanned for service_disable_online_booking with a true value,
		// which is how online booking being turned off is stored.
		for (int i = 0; i < stored.length(); i++) {
			bookingOff |= stored.getJSONObject(i).getString("name").equals("service_disable_online_booking") && stored.getJSONObject(i).getBoolean("value");
		}
		assertTrue(bookingOff);
	}

	@Test
	public void deleteKeepsTheLastService() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService("Manicure", 0);
		addService("Pedicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity service = openRow(list, "Pedicure");
		AppDriver.tapMenu(service, R.id.item_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the service; cancelling shows a cancel toast and keeps the
		// service, while confirming deletes it and finishes the screen.
		assertEquals(service.getString(R.string.service_confirmation_delete_message_one, "Pedicure"), shadowOf(dialog).getMessage().toString());
		ServiceListTest.click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(service.getString(R.string.service_toast_delete_cancelled_one, "Pedicure"), ShadowToast.getTextOfLatestToast());
		AppDriver.tapMenu(service, R.id.item_delete);
		ServiceListTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(service.isFinishing());
		// The host leaves the finished screen listening, so its own toast may come last.
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(service.getString(R.string.service_toast_delete_done_one, "Pedicure")), 10000));
		assertEquals(1, services().length());
		assertEquals("Manicure", services().getJSONObject(0).getString("name"));

		// With a single service left, delete shows a cannot-delete message instead of a
		// confirmation.
		final Activity only = openRow(list, "Manicure");
		AppDriver.tapMenu(only, R.id.item_delete);
		assertEquals(only.getString(R.string.service_cannot_delete_message_single), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Checks the first staff member in the service's staff view and saves; the summary then counts one. */
	private static void assignFirstStaff(final Activity service) {
		service.findViewById(R.id.service_option_staff).performClick();
		final ListView staff = (ListView) service.findViewById(R.id.staff_list);
		// The wait's result is not asserted; if no row appears within ten seconds, getChildAt(0)
		// returns null and the next line throws.
		AppDriver.waitFor(() -> AppDriver.answered() && staff.getChildCount() > 0, 10000);
		staff.getChildAt(0).findViewById(R.id.staff_list_selected).performClick();
		AppDriver.done(service);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(service).contains(service.getString(R.string.service_option_staff_desc_one)), 10000));
	}

	// ---- helpers shared by the Service*Test classes ----

	/** Opens the services list from the side menu of the calendar. */
	static ServiceListActivity openServices(final Activity from) throws Exception {
		from.findViewById(R.id.item_services).performClick();
		return (ServiceListActivity) AppDriver.followLoaded();
	}

	/** Taps the list's row that shows the given name and returns the screen it opens. */
	static Activity openRow(final ServiceListActivity list, final String name) throws Exception {
		View row = AppDriver.find(list.findViewById(R.id.service_list), name);
		// find returns the view showing the name, which may sit inside a row; the loop climbs to
		// the view whose parent is the ListView, the row itself, so the click reaches the list
		// item.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		row.performClick();
		return AppDriver.followLoaded();
	}

	/** Stores a service of the signed-in business, as another device of it would. */
	static int addService(final String name, final int groupId) throws Exception {
		// The JSON is built by concatenation with a fixed price of 20 and duration of 30, and the
		// returned data.service_id is the new id; the group tests pass 0 for a service with no
		// group.
		return AppDriver.postSigned("putService.php", "what", "service", "op", "insert", "data",
				"{\"name\":\"" + name + "\",\"group_id\":" + groupId + ",\"price\":20,\"duration\":30}").getJSONObject("data").getInt("service_id");
	}

	static JSONArray services() {
		try {
			// Checked exceptions are wrapped so that services() can be called inside the lambdas
			// given to waitFor.
			return AppDriver.postSigned("getServiceList.php").getJSONArray("services");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
