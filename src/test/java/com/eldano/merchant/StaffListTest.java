package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.backend.BackendServer;

/**
 * Staff list and details (StaffListActivity, StaffActivity): create with the invite question,
 * search, edit with its checks, delete; the helpers here serve the other Staff tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffListTest {

	@Test
	public void createWithInviteShowsStaffThenDeletesIt() throws Exception {
		StaffListActivity list = openList(AppDriver.signIn());
		menu(list, R.id.stafflist_item_add);
		StaffActivity staff = (StaffActivity) next();
		String email = "bob" + System.nanoTime() + "@shop.example";
		type(staff, R.id.staff_details_text_firstname, "Bob");
		type(staff, R.id.staff_details_text_lastname, "Barber");
		type(staff, R.id.staff_details_text_phone_mobile, "514 555 0123");
		type(staff, R.id.staff_details_text_email, email);
		done(staff);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(staff.getString(R.string.staff_new_invite_message, "Bob"), shadowOf(invite).getMessage().toString());
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(staff).contains("Bob Barber"), 10000));
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.staff_option_invite_desc_invited)));
		assertTrue(ShadowToast.showedToast(staff.getString(R.string.staff_toast_user_invited, "Bob")));
		JSONObject stored = stored("Bob");
		assertEquals(1, stored.getInt("invite_status"));
		assertEquals("+15145550123", stored.getString("mobile"));
		assertTrue(AppDriver.post("mail?to=" + email).contains("Invitation"));

		// Deleting the staff just created names it and removes the one with the id the insert gave.
		menu(staff, R.id.item_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(staff.getString(R.string.staff_confirmation_delete_message_one, "Bob"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> staff.isFinishing(), 5000));
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(staff.getString(R.string.staff_toast_delete_done_one, "Bob")), 10000));
		assertNull(stored("Bob"));
	}

	@Test
	public void searchFindsStaffAndDeleteRefusesTheAdmin() throws Exception {
		CalendarActivity calendar = AppDriver.signIn();
		insert("Carl", "Cutter");
		insert("Dana", "Dyer");
		StaffListActivity list = openList(calendar);
		ListView rows = (ListView) list.findViewById(R.id.staff_list);
		assertEquals(3, rows.getChildCount());
		((EditText) list.findViewById(R.id.staff_edit_find)).setText("dY");
		assertTrue(AppDriver.waitFor(() -> rows.getChildCount() == 1, 5000));
		assertTrue(AppDriver.screenText(list).contains("Dana Dyer"));
		assertFalse(AppDriver.screenText(list).contains("Carl Cutter"));
		((EditText) list.findViewById(R.id.staff_edit_find)).setText("");
		assertTrue(AppDriver.waitFor(() -> rows.getChildCount() == 3, 5000));

		// The administrator, checked with the others, cannot be deleted.
		menu(list, R.id.stafflist_item_select_all);
		menu(list, R.id.stafflist_item_delete);
		assertEquals(list.getString(R.string.staff_error_cannot_delete_admin, "Ann"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		menu(list, R.id.stafflist_item_deselect_all);
		row(list, "Carl Cutter").findViewById(R.id.staff_list_selected).performClick();
		menu(list, R.id.stafflist_item_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> rows.getChildCount() == 2, 10000));
		assertTrue(ShadowToast.showedToast(list.getString(R.string.staff_toast_delete_done_one, "Carl")));
		assertNull(stored("Carl"));
		assertTrue(stored("Dana") != null);
	}

	@Test
	public void editChecksNamesPhoneAndEmailThenSaves() throws Exception {
		CalendarActivity calendar = AppDriver.signIn();
		insert("Eve", "Edge");
		StaffActivity staff = openStaff(openList(calendar), "Eve Edge");
		staff.findViewById(R.id.staff_option_details).performClick();
		assertEquals(StaffFragment.ViewState.DetailsRo, fragment(staff).getViewState());
		menu(staff, R.id.item_edit);
		EditText firstName = (EditText) staff.findViewById(R.id.staff_details_text_firstname);
		EditText lastName = (EditText) staff.findViewById(R.id.staff_details_text_lastname);
		EditText phone = (EditText) staff.findViewById(R.id.staff_details_text_phone_work);
		EditText email = (EditText) staff.findViewById(R.id.staff_details_text_email);

		firstName.setText("");
		lastName.setText(" ");
		done(staff);
		assertEquals(staff.getString(R.string.staff_error_details_firstname_empty), String.valueOf(firstName.getError()));
		firstName.setText("Eve");
		done(staff);
		assertEquals(staff.getString(R.string.staff_error_details_lastname_empty), String.valueOf(lastName.getError()));
		lastName.setText("Edgar");
		phone.setText("555");
		done(staff);
		assertTrue(String.valueOf(phone.getError()).startsWith(staff.getString(R.string.error_phone_invalid)));
		phone.setText("514 555 0199");
		email.setText("");
		done(staff);
		assertEquals(staff.getString(R.string.staff_error_details_email_empty), String.valueOf(email.getError()));
		email.setText("eve@");
		done(staff);
		assertEquals(staff.getString(R.string.common_error_email_invalid), String.valueOf(email.getError()));
		assertEquals(StaffFragment.ViewState.DetailsRw, fragment(staff).getViewState());
		assertEquals("Edge", stored("Eve").getString("lastname"));

		email.setText("eve@shop.example");
		done(staff);
		assertEquals(StaffFragment.ViewState.DetailsRo, fragment(staff).getViewState());
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(staff.getString(R.string.staff_toast_operation_success)), 10000));
		assertTrue(AppDriver.screenText(staff).contains("Eve Edgar"));
		JSONObject stored = stored("Eve");
		assertEquals("Edgar", stored.getString("lastname"));
		assertEquals("+15145550199", stored.getString("phone"));
		assertEquals("eve@shop.example", stored.getString("email"));
	}

	//############################################################################################
	// Helpers of the Staff tests
	//############################################################################################

	/** Opens the staff list from the side menu of the calendar. */
	static StaffListActivity openList(final CalendarActivity calendar) {
		calendar.findViewById(R.id.item_personnel).performClick();
		final StaffListActivity list = (StaffListActivity) next();
		assertTrue(AppDriver.waitFor(() -> ((ListView) list.findViewById(R.id.staff_list)).getChildCount() > 0, 10000));
		return list;
	}

	/** Taps the row of the named staff member and waits for its summary to load. */
	static StaffActivity openStaff(final StaffListActivity list, final String name) {
		row(list, name).performClick();
		final StaffActivity staff = (StaffActivity) next();
		AppDriver.waitFor(() -> !AppDriver.screenText(staff).contains(staff.getString(R.string.common_loading)), 10000);
		return staff;
	}

	/** The list row that shows the given name. */
	static View row(final StaffListActivity list, final String name) {
		final ListView rows = (ListView) list.findViewById(R.id.staff_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).findViewById(R.id.staff_list_name)).getText().toString().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + name);
	}

	static StaffFragment fragment(final StaffActivity staff) {
		return (StaffFragment) staff.getSupportFragmentManager().findFragmentByTag("frameContent");
	}

	/** Types into an EditText of the activity. */
	static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps a visible item of the activity's options menu. */
	static void menu(final Activity activity, final int id) {
		AppDriver.waitFor(() -> true, 0);
		final Object sherlock = ReflectionHelpers.callInstanceMethod(activity, "getSherlock");
		final android.view.MenuItem item = ((MenuWrapper) ReflectionHelpers.getField(sherlock, "mMenu")).unwrap().findItem(id);
		assertTrue("menu item shown", item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		AppDriver.waitFor(() -> true, 0);
	}

	/** Taps the home button of the action bar. */
	static void home(final Activity activity) {
		((View) activity.getWindow().getDecorView().findViewById(android.R.id.home).getParent().getParent()).performClick();
		AppDriver.waitFor(() -> true, 0);
	}

	/** Closes the open action mode with its done button. */
	static void done(final Activity activity) {
		final int id = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		activity.getWindow().getDecorView().findViewById(id).performClick();
		AppDriver.waitFor(() -> true, 0);
	}

	/** Launches the activity the app started last, its intent carried through a Parcel as on a device. */
	static Activity next() {
		Intent intent = null;
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (!started.getComponent().getClassName().equals(TopLevelActivity.class.getName())) {
				intent = started;
			}
		}
		try {
			return AppDriver.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), parcelled(intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the intent made through a Parcel, as intents cross between activities on a device. */
	static Intent parcelled(final Intent intent) {
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Inserts a staff member in the signed-in business, as another device of the business would. */
	static void insert(final String firstName, final String lastName) throws Exception {
		backend("putStaff.php", "op", "insert", "what", "staff", "data",
				"{\"firstname\":\"" + firstName + "\",\"lastname\":\"" + lastName + "\",\"email\":\"" + firstName.toLowerCase() + "@shop.example\"}");
	}

	/** The backend's record of the signed-in business's staff member of that first name, or null. */
	static JSONObject stored(final String firstName) throws Exception {
		final JSONArray staff = new JSONObject(backend("getStaffList.php")).getJSONArray("staff");
		for (int i = 0; i < staff.length(); i++) {
			if (staff.getJSONObject(i).getString("firstname").equals(firstName)) {
				return staff.getJSONObject(i);
			}
		}
		return null;
	}

	/** POSTs to the backend replacement with the signed-in session, as the app does. */
	static String backend(final String script, final String... fields) throws Exception {
		final Session session = ((EldanoApp) RuntimeEnvironment.getApplication()).getSession();
		final StringBuilder body = new StringBuilder("merch_id=" + session.getProfile().merchId);
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + BackendServer.start().getPort() + "/" + script).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Eldano-Session-Token", session.getToken());
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
