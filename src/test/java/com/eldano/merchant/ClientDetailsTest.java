/*
 * Checks one client end to end through the client screens, using a client, a service and an
 * appointment stored through signed backend calls rather than the app. The test opens the client
 * from the list and checks the summary line, the details page and the one-entry history. It then
 * opens the appointment from the history, cancels a delete and finally confirms it. The shared
 * helpers of ClientListTest and AppDriver do the list navigation, waiting and backend lookups.
 * Each step starts from the summary the previous step returned to with back.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Clients: a client's summary, details and appointment history (a tap opens the
 * appointment), and the delete of one client after confirming.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientDetailsTest {

	@Test
	public void summaryDetailsHistoryAndDelete() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// The client has a mobile number but no landline, which is what the phone hint check on
		// the details page relies on.
		final int dana = ClientListTest.addClient("\"firstname\":\"Dana\",\"lastname\":\"Doe\",\"mobile\":\"+15145550199\","
				+ "\"email\":\"dana@mail.example\",\"address\":\"2 Pine Avenue\",\"city\":\"Laval\",\"provstate\":\"QC\","
				+ "\"pczip\":\"H7N1A1\",\"country\":\"CA\",\"notes\":\"Likes tea\"");
		// The 45 duration here and the appointment's tot_duration of 45 must agree for the shown
		// range 10:00 - 10:45 to hold.
		final int service = AppDriver.postSigned("putService.php", "what", "service", "op", "insert",
				"data", "{\"name\":\"Haircut\",\"duration\":45,\"price\":30}").getJSONObject("data").getInt("service_id");
		// Booking with the signed-in profile's own staff id ties the appointment to this merchant,
		// so it shows in the client's history.
		final int staffId = AppDriver.app().getSession().getProfile().staffId;
		final int appointment = AppDriver.postSigned("sndApptRequest.php", "data", "{\"request_from\":\"staff\","
				+ "\"client_confirmation\":1,\"client_id\":" + dana + ",\"service_id\":" + service + ",\"staff_id\":" + staffId
				+ ",\"dstart\":\"2031-03-04 10:00:00\",\"tot_duration\":45,\"price\":30}").getInt("appt_id");

		final ClientListActivity list = ClientListTest.openList(calendar);
		ClientListTest.row(list.getWindow().getDecorView(), "Dana Doe").performClick();
		final ClientActivity screen = (ClientActivity) AppDriver.follow();
		// The history description for exactly one appointment marks that the summary has finished
		// loading, before any text is read.
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(screen).contains(screen.getString(R.string.client_option_history_desc_one)), 10000));
		// The stored mobile +15145550199 is expected back as (514) 555-0199, joined to the email
		// by " | ".
		assertTrue(AppDriver.screenText(screen).contains("(514) 555-0199 | dana@mail.example"));

		screen.findViewById(R.id.client_option_details).performClick();
		AppDriver.idle();
		assertEquals("2 Pine Avenue", AppDriver.text(screen, R.id.client_details_label_address));
		// The stored code QC is expected as the full name Quebec, with the province hint as the
		// label for a Canadian client.
		assertEquals("Quebec", AppDriver.text(screen, R.id.client_details_label_state));
		assertEquals(screen.getString(R.string.client_option_details_hint_province), AppDriver.text(screen, R.id.client_details_label_state_description));
		assertEquals("Canada", AppDriver.text(screen, R.id.client_details_label_country));
		assertEquals("Likes tea", AppDriver.text(screen, R.id.client_details_label_note));
		// With no landline stored, the phone label shows the none hint instead of a number.
		assertEquals(screen.getString(R.string.client_option_details_hint_none), AppDriver.text(screen, R.id.client_details_label_phone));
		// Back leaves the details page for the summary, where the history option is found next.
		screen.onBackPressed();

		screen.findViewById(R.id.client_option_history).performClick();
		AppDriver.idle();
		// The history header is formatted with the count 1.
		assertTrue(AppDriver.screenText(screen).contains(String.format(screen.getString(R.string.client_history_header), 1)));
		assertTrue(AppDriver.screenText(screen).contains("Haircut"));
		final ListView history = (ListView) screen.findViewById(R.id.client_scrollview_appointments);
		// Clicking position 0 picks the only appointment, Haircut.
		history.performItemClick(history.getChildAt(0), 0, history.getItemIdAtPosition(0));
		final Activity opened = AppDriver.launchStarted(AppointmentActivity.class);
		// The default of -1 makes a missing extra fail, since a stored appointment id is expected
		// here.
		assertEquals(appointment, opened.getIntent().getIntExtra("idAppointment", -1));
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(opened).contains("10:00 - 10:45"), 10000));
		assertTrue(AppDriver.screenText(opened).contains("Dana Doe"));
		// Back is sent to the client screen so the delete menu item below belongs to it.
		screen.onBackPressed();

		AppDriver.tapMenu(screen, R.id.item_delete);
		final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(String.format(screen.getString(R.string.client_confirmation_delete_message_one), "Dana Doe"), shadowOf(confirm).getMessage());
		// The negative button must only cancel: the toast confirms it and the client stays stored
		// until the second attempt.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(ClientListTest.toasted(String.format(screen.getString(R.string.client_toast_delete_cancelled_one), "Dana Doe")));
		AppDriver.tapMenu(screen, R.id.item_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> screen.isFinishing(), 10000));
		// The done toast names only the first name, while the confirmation used the full name.
		assertTrue(ClientListTest.toasted(String.format(screen.getString(R.string.client_toast_delete_done_one), "Dana")));
		// The backend no longer lists the id, so the delete reached the server and not just the
		// screen.
		assertNull(ClientListTest.stored(dana));
	}
}
