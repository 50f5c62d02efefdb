/*
 * Signs in, stores two clients with the client-list helpers, then reaches the appointment form
 * through the client list's calendar item and the calendar's add-appointment menu item. The form's
 * client is picked twice: first in the picker dialog, whose find field narrows the rows, then from
 * the name field's suggestion drop-down. Each pick must fill the name field and show that client's
 * formatted mobile number.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Clients: the appointment form picks its client from the client picker dialog and from the
 * name field's suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientPickerTest {

	@Test
	public void appointmentFormPicksClientFromDialogAndSuggestions() throws Exception {
		final CalendarActivity first = AppDriver.signIn();
		ClientListTest.addClient("\"firstname\":\"Carl\",\"lastname\":\"Client\",\"mobile\":\"+15145550123\"");
		ClientListTest.addClient("\"firstname\":\"Dana\",\"lastname\":\"Doe\",\"mobile\":\"+15145550199\",\"city\":\"Laval\"");
		final ClientListActivity list = ClientListTest.openList(first);
		list.findViewById(R.id.item_calendar).performClick();
		// The calendar opened from the list is the one whose menu is tapped; the first calendar
		// screen is used only to reach the list.
		final CalendarActivity calendar = (CalendarActivity) AppDriver.follow();
		AppDriver.tapMenu(calendar, R.id.item_add_appointment);
		final Activity form = AppDriver.follow();
		AppDriver.idle();

		form.findViewById(R.id.appointment_choose_client).performClick();
		AppDriver.idle();
		// The picker is taken as the newest dialog, so no other dialog may open between the tap
		// and this line.
		final Dialog picker = ShadowDialog.getLatestDialog();
		final View pickerView = picker.getWindow().getDecorView();
		assertTrue(ClientListTest.shows(pickerView, "Carl Client", "Dana Doe"));
		((EditText) picker.findViewById(R.id.client_edit_find)).setText("dan");
		assertTrue(ClientListTest.shows(pickerView, "Dana Doe"));
		ClientListTest.row(pickerView, "Dana Doe").performClick();
		AppDriver.idle();
		// Picking a row must close the picker and put the full name in the form; the stored mobile
		// +15145550199 must be shown as (514) 555-0199.
		assertFalse(picker.isShowing());
		assertEquals("Dana Doe", AppDriver.text(form, R.id.appointment_edit_client));
		assertTrue(AppDriver.screenText(form).contains("(514) 555-0199"));

		final AutoCompleteTextView name = (AutoCompleteTextView) form.findViewById(R.id.appointment_edit_client);
		name.requestFocus();
		name.setText("Car");
		final ListAdapter suggestions = name.getAdapter();
		// Suggestions may arrive later, so the test polls for up to ten seconds until "Car" leaves
		// exactly one match.
		assertTrue(AppDriver.waitFor(() -> suggestions.getCount() == 1, 10000));
		name.showDropDown();
		// The drop-down is the latest popup window Robolectric recorded for the application;
		// idling afterwards lets the list lay out its rows, so getChildAt(0) exists.
		final ListView dropDown = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AppDriver.idle();
		assertEquals("Carl Client", ((TextView) dropDown.getChildAt(0).findViewById(R.id.client_list_name)).getText().toString());
		// Clicking the first item with its own id must replace "Car" with the full name and show
		// Carl's number, (514) 555-0123.
		dropDown.performItemClick(dropDown.getChildAt(0), 0, dropDown.getItemIdAtPosition(0));
		AppDriver.idle();
		assertEquals("Carl Client", name.getText().toString());
		assertTrue(AppDriver.screenText(form).contains("(514) 555-0123"));
	}
}
