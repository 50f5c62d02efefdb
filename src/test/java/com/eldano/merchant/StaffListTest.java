/*
 * Runs the staff list and staff details screens against the backend: adding a staff member with
 * the invite question, searching, checking and deleting rows, and editing with field checks. Each
 * test signs in, seeds staff through insert when needed, drives the screens through AppDriver and
 * then confirms the result with stored, which rereads the backend's staff list. The static helpers
 * open the list from the calendar, open a staff member, find a row by its name, reach the details
 * fragment and seed or read staff records; StaffRulesTest and StaffScheduleTest build on them.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Staff list and details (StaffListActivity, StaffActivity): create with the invite question,
 * search, edit with its checks, delete; the helpers here serve the other Staff tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffListTest {

	@Test
	public void createWithInviteShowsStaffThenDeletesIt() throws Exception {
		StaffListActivity list = openList(AppDriver.signIn());
		AppDriver.tapMenu(list, R.id.stafflist_item_add);
		StaffActivity staff = (StaffActivity) AppDriver.follow();
		// nanoTime makes the address unique per run, so the mail lookup at the end finds only this
		// test's message.
		String email = "bob" + System.nanoTime() + "@shop.example";
		AppDriver.type(staff, R.id.staff_details_text_firstname, "Bob");
		AppDriver.type(staff, R.id.staff_details_text_lastname, "Barber");
		AppDriver.type(staff, R.id.staff_details_text_phone_mobile, "514 555 0123");
		AppDriver.type(staff, R.id.staff_details_text_email, email);
		// For a new staff member with an email, Done first asks whether to invite, naming the
		// first name.
		AppDriver.done(staff);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(staff.getString(R.string.staff_new_invite_message, "Bob"), shadowOf(invite).getMessage().toString());
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The insert runs asynchronously; the screen shows the full name only once it has
		// returned.
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(staff).contains("Bob Barber"), 10000));
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.staff_option_invite_desc_invited)));
		assertTrue(ShadowToast.showedToast(staff.getString(R.string.staff_toast_user_invited, "Bob")));
		JSONObject stored = stored("Bob");
		assertEquals(1, stored.getInt("invite_status"));
		// The typed "514 555 0123" is stored with its country code as "+15145550123".
		assertEquals("+15145550123", stored.getString("mobile"));
		// The reply for this address must contain "Invitation", showing the invite was mailed.
		assertTrue(AppDriver.post("mail?to=" + email).contains("Invitation"));

		// Deleting the staff just created names it and removes the one with the id the insert gave.
		AppDriver.tapMenu(staff, R.id.item_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(staff.getString(R.string.staff_confirmation_delete_message_one, "Bob"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The details activity closes itself once the delete is confirmed.
		assertTrue(AppDriver.waitFor(() -> staff.isFinishing(), 5000));
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(staff.getString(R.string.staff_toast_delete_done_one, "Bob")), 10000));
		// stored returns null when no record of that first name remains.
		assertNull(stored("Bob"));
	}

	@Test
	public void searchFindsStaffAndDeleteRefusesTheAdmin() throws Exception {
		CalendarActivity calendar = AppDriver.signIn();
		insert("Carl", "Cutter");
		insert("Dana", "Dyer");
		StaffListActivity list = openList(calendar);
		ListView rows = (ListView) list.findViewById(R.id.staff_list);
		// Three rows: the signed-in administrator Ann plus the two inserted.
		assertEquals(3, rows.getChildCount());
		((EditText) list.findViewById(R.id.staff_edit_find)).setText("dY");
		// "dY" matches Dyer despite the mixed case, and neither Cutter nor Ann's row.
		assertTrue(AppDriver.waitFor(() -> rows.getChildCount() == 1, 5000));
		assertTrue(AppDriver.screenText(list).contains("Dana Dyer"));
		assertFalse(AppDriver.screenText(list).contains("Carl Cutter"));
		((EditText) list.findViewById(R.id.staff_edit_find)).setText("");
		// Clearing the filter brings all three rows back.
		assertTrue(AppDriver.waitFor(() -> rows.getChildCount() == 3, 5000));

		// The administrator, checked with the others, cannot be deleted.
		AppDriver.tapMenu(list, R.id.stafflist_item_select_all);
		AppDriver.tapMenu(list, R.id.stafflist_item_delete);
		// Select-all takes Ann too, so delete is refused with her first name in the message.
		assertEquals(list.getString(R.string.staff_error_cannot_delete_admin, "Ann"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppDriver.tapMenu(list, R.id.stafflist_item_deselect_all);
		// Only Carl is checked, by tapping the checkbox inside his row.
		row(list, "Carl Cutter").findViewById(R.id.staff_list_selected).performClick();
		AppDriver.tapMenu(list, R.id.stafflist_item_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list reloads after the delete, dropping to Ann and Dana.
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
		// The details option opens read-only; the edit item below switches it to DetailsRw.
		staff.findViewById(R.id.staff_option_details).performClick();
		assertEquals(StaffFragment.ViewState.DetailsRo, fragment(staff).getViewState());
		AppDriver.tapMenu(staff, R.id.item_edit);
		EditText firstName = (EditText) staff.findViewById(R.id.staff_details_text_firstname);
		EditText lastName = (EditText) staff.findViewById(R.id.staff_details_text_lastname);
		EditText phone = (EditText) staff.findViewById(R.id.staff_details_text_phone_work);
		EditText email = (EditText) staff.findViewById(R.id.staff_details_text_email);

		firstName.setText("");
		// A last name of one space is refused as empty, as the error after the next Done shows.
		lastName.setText(" ");
		// Each Done reports one invalid field, so the fields are fixed one by one in the order
		// first name, last name, phone, email.
		AppDriver.done(staff);
		assertEquals(staff.getString(R.string.staff_error_details_firstname_empty), String.valueOf(firstName.getError()));
		firstName.setText("Eve");
		AppDriver.done(staff);
		assertEquals(staff.getString(R.string.staff_error_details_lastname_empty), String.valueOf(lastName.getError()));
		lastName.setText("Edgar");
		phone.setText("555");
		AppDriver.done(staff);
		// The phone error is matched by its start only, since more text may follow the message.
		assertTrue(String.valueOf(phone.getError()).startsWith(staff.getString(R.string.error_phone_invalid)));
		phone.setText("514 555 0199");
		email.setText("");
		AppDriver.done(staff);
		assertEquals(staff.getString(R.string.staff_error_details_email_empty), String.valueOf(email.getError()));
		email.setText("eve@");
		AppDriver.done(staff);
		assertEquals(staff.getString(R.string.common_error_email_invalid), String.valueOf(email.getError()));
		// Failed checks keep the fragment editable and send nothing, so the backend still holds
		// "Edge".
		assertEquals(StaffFragment.ViewState.DetailsRw, fragment(staff).getViewState());
		assertEquals("Edge", stored("Eve").getString("lastname"));

		email.setText("eve@shop.example");
		AppDriver.done(staff);
		// A valid form returns to read-only at once, while the save finishes later and is waited
		// for by its toast.
		assertEquals(StaffFragment.ViewState.DetailsRo, fragment(staff).getViewState());
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(staff.getString(R.string.staff_toast_operation_success)), 10000));
		assertTrue(AppDriver.screenText(staff).contains("Eve Edgar"));
		JSONObject stored = stored("Eve");
		assertEquals("Edgar", stored.getString("lastname"));
		// The work phone field is stored as "phone", again with the country code added.
		assertEquals("+15145550199", stored.getString("phone"));
		assertEquals("eve@shop.example", stored.getString("email"));
	}

	//############################################################################################
	// Helpers of the Staff tests
	//############################################################################################

	/** Opens the staff list from the side menu of the calendar. */
	static StaffListActivity openList(final CalendarActivity calendar) {
		// The personnel item of the calendar's side menu opens the staff list.
		calendar.findViewById(R.id.item_personnel).performClick();
		final StaffListActivity list = (StaffListActivity) AppDriver.follow();
		// Rows load asynchronously, so the list is returned only once at least one row is
		// attached.
		assertTrue(AppDriver.waitFor(() -> ((ListView) list.findViewById(R.id.staff_list)).getChildCount() > 0, 10000));
		return list;
	}

	/** Taps the row of the named staff member and waits for its summary to load. */
	static StaffActivity openStaff(final StaffListActivity list, final String name) {
		row(list, name).performClick();
		return (StaffActivity) AppDriver.followLoaded();
	}

	/** The list row that shows the given name. */
	static View row(final StaffListActivity list, final String name) {
		// Only attached rows are searched, and the name must equal the row's whole name text, as
		// in "Carl Cutter".
		final ListView rows = (ListView) list.findViewById(R.id.staff_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).findViewById(R.id.staff_list_name)).getText().toString().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		// Throwing AssertionError makes a missing row read as a plain test failure.
		throw new AssertionError("No row " + name);
	}

	static StaffFragment fragment(final StaffActivity staff) {
		// The details fragment is looked up by the "frameContent" tag it was added under.
		return (StaffFragment) staff.getSupportFragmentManager().findFragmentByTag("frameContent");
	}

	/** Inserts a staff member in the signed-in business, as another device of the business would. */
	static void insert(final String firstName, final String lastName) throws Exception {
		AppDriver.postSigned("putStaff.php", "op", "insert", "what", "staff", "data",
				"{\"firstname\":\"" + firstName + "\",\"lastname\":\"" + lastName + "\",\"email\":\"" + firstName.toLowerCase() + "@shop.example\"}");
	}

	/** The backend's record of the signed-in business's staff member of that first name, or null. */
	static JSONObject stored(final String firstName) throws Exception {
		// The whole staff list is fetched on every call and the first exact first-name match is
		// returned, so later steps can assert removal with null.
		final JSONArray staff = AppDriver.postSigned("getStaffList.php").getJSONArray("staff");
		for (int i = 0; i < staff.length(); i++) {
			if (staff.getJSONObject(i).getString("firstname").equals(firstName)) {
				return staff.getJSONObject(i);
			}
		}
		return null;
	}
}
