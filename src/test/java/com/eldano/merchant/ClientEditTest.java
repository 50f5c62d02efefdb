/*
 * Exercises the client form in add and edit modes, checking both what the screens show and what
 * the backend stores. Clients are read back through signed list calls. Each test signs in, opens
 * the list and reaches a ClientActivity, either with openNew or by tapping a row. Save is
 * triggered through AppDriver.done. Field checks are driven through refused, which saves and reads
 * the field's error text. Saves are confirmed by waiting for the summary's empty-history text or
 * for a toast.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Clients: create and edit a client with the form's checks, and the delete of a client
 * just created.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientEditTest {

	@Test
	public void addSavesNewClientAndShowsItsSummary() throws Exception {
		// A new form is reached by tapping Add in the client list, with no client stored
		// beforehand.
		final ClientActivity screen = openNew(ClientListTest.openList(AppDriver.signIn()));
		AppDriver.type(screen, R.id.client_details_text_firstname, "Carl");
		AppDriver.type(screen, R.id.client_details_text_lastname, "Client");
		AppDriver.type(screen, R.id.client_details_text_mobile, "5145550123");
		AppDriver.type(screen, R.id.client_details_text_email, "carl@mail.example");
		AppDriver.type(screen, R.id.client_details_text_city, "Montreal");
		// The lowercase postal code is expected to be stored uppercased, as H2X1Y4.
		AppDriver.type(screen, R.id.client_details_text_pczip, "h2x1y4");
		AppDriver.type(screen, R.id.client_details_text_note, "Likes tea");
		AppDriver.done(screen);
		// The summary's no-history text appears only once the save has returned, so the stored
		// checks below come after it.
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(screen).contains(screen.getString(R.string.client_option_history_desc_none)), 10000));
		assertEquals("Carl Client", AppDriver.text(screen, R.id.client_label_name));
		// The ten typed digits are shown as (514) 555-0123 and stored as +15145550123.
		assertEquals("(514) 555-0123", AppDriver.text(screen, R.id.client_label_phone));

		// The first listed client is taken as the one just saved, since this test stores no other.
		final JSONObject stored = clients().getJSONObject(0);
		assertEquals("Carl", stored.getString("firstname"));
		assertEquals("+15145550123", stored.getString("mobile"));
		assertEquals("carl@mail.example", stored.getString("email"));
		assertEquals("Montreal", stored.getString("city"));
		// Province and country were never set in the form, yet QC and CA are expected, so the
		// form's defaults are saved.
		assertEquals("QC", stored.getString("provstate_code"));
		assertEquals("H2X1Y4", stored.getString("pczip"));
		assertEquals("CA", stored.getString("country_code"));
		assertEquals("Likes tea", stored.getString("notes"));
	}

	@Test
	public void editSavesChangesAndUnchangedSaveSaysSo() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final int dana = ClientListTest.addClient("\"firstname\":\"Dana\",\"lastname\":\"Doe\",\"email\":\"dana@mail.example\","
				+ "\"provstate\":\"QC\",\"pczip\":\"H2X1Y4\",\"mobile\":\"+15145550199\"");
		final ClientListActivity list = ClientListTest.openList(calendar);
		ClientListTest.row(list.getWindow().getDecorView(), "Dana Doe").performClick();
		final ClientActivity screen = (ClientActivity) AppDriver.follow();
		screen.findViewById(R.id.client_option_details).performClick();
		AppDriver.idle();
		assertEquals("dana@mail.example", AppDriver.text(screen, R.id.client_details_label_email));
		AppDriver.tapMenu(screen, R.id.item_edit);
		// The edit form is filled from the stored client, including the postal code.
		assertEquals("H2X1Y4", AppDriver.text(screen, R.id.client_details_text_pczip));

		AppDriver.type(screen, R.id.client_details_text_email, "dana@new.example");
		AppDriver.done(screen);
		assertTrue(ClientListTest.toasted(screen.getString(R.string.client_toast_operation_success)));
		assertEquals("dana@new.example", AppDriver.text(screen, R.id.client_details_label_email));
		assertEquals("dana@new.example", ClientListTest.stored(dana).getString("email"));
		// Fields left untouched keep their stored values after the email change.
		assertEquals("H2X1Y4", ClientListTest.stored(dana).getString("pczip"));

		AppDriver.tapMenu(screen, R.id.item_edit);
		// The same email as stored makes a save with no difference, which must report no change
		// instead of success.
		AppDriver.type(screen, R.id.client_details_text_email, "dana@new.example");
		AppDriver.done(screen);
		assertTrue(ClientListTest.toasted(screen.getString(R.string.client_toast_operation_no_change)));

		// Another province, then the changes cancelled: the next save keeps the client's own.
		AppDriver.tapMenu(screen, R.id.item_edit);
		// The condition never holds, so this only lets the full time pass before the spinner is
		// changed; the result is ignored.
		AppDriver.waitFor(() -> false, 1000);
		((Spinner) screen.findViewById(R.id.client_details_spinner_states)).setSelection(8);
		AppDriver.idle();
		// The cancel item is clicked as a view in the window, unlike the edit and delete items,
		// which go through tapMenu.
		screen.getWindow().getDecorView().findViewById(R.id.item_cancel_changes).performClick();
		AppDriver.idle();
		AppDriver.type(screen, R.id.client_details_text_email, "dana@other.example");
		AppDriver.done(screen);
		assertTrue(ClientListTest.toasted(screen.getString(R.string.client_toast_operation_success)));
		assertEquals("dana@other.example", ClientListTest.stored(dana).getString("email"));
		// The province picked before the cancel must not reach the backend; the client's stored QC
		// stays.
		assertEquals("QC", ClientListTest.stored(dana).getString("provstate_code"));
	}

	@Test
	public void formChecksShowTheirMessageAndSaveNothing() throws Exception {
		final ClientActivity screen = openNew(ClientListTest.openList(AppDriver.signIn()));
		AppDriver.type(screen, R.id.client_details_text_firstname, "C4rl");
		// Digits are dropped while typing, so C4rl becomes Crl.
		assertEquals("Crl", AppDriver.text(screen, R.id.client_details_text_firstname));
		// A single space counts as an empty first name.
		AppDriver.type(screen, R.id.client_details_text_firstname, " ");
		AppDriver.type(screen, R.id.client_details_text_lastname, "Client");
		// Each case sets one bad field and clears the previous one first, so the error lands on
		// the field under test.
		refused(screen, R.id.client_details_text_firstname, R.string.client_error_firstname_empty);
		AppDriver.type(screen, R.id.client_details_text_firstname, "Carl");
		AppDriver.type(screen, R.id.client_details_text_lastname, "");
		refused(screen, R.id.client_details_text_lastname, R.string.client_error_lastname_empty);
		AppDriver.type(screen, R.id.client_details_text_lastname, "Client");
		AppDriver.type(screen, R.id.client_details_text_phone, "555");
		refused(screen, R.id.client_details_text_phone, R.string.client_error_phone_invalid);
		// Clearing the phone keeps it from failing the mobile check that follows.
		AppDriver.type(screen, R.id.client_details_text_phone, "");
		AppDriver.type(screen, R.id.client_details_text_mobile, "5551234");
		refused(screen, R.id.client_details_text_mobile, R.string.client_error_phone_invalid);
		AppDriver.type(screen, R.id.client_details_text_mobile, "");
		// 51 characters plus the 13 of @mail.example make 64, which is refused as too long.
		AppDriver.type(screen, R.id.client_details_text_email, "c".repeat(51) + "@mail.example");
		refused(screen, R.id.client_details_text_email, R.string.client_error_text_toolong_64);
		AppDriver.type(screen, R.id.client_details_text_email, "carl@mail");
		refused(screen, R.id.client_details_text_email, R.string.client_error_email_invalid);
		AppDriver.type(screen, R.id.client_details_text_email, "");
		AppDriver.type(screen, R.id.client_details_text_address, "a".repeat(64));
		// Exactly 64 characters are also refused for the address and the city.
		refused(screen, R.id.client_details_text_address, R.string.client_error_text_toolong_64);
		AppDriver.type(screen, R.id.client_details_text_address, "");
		AppDriver.type(screen, R.id.client_details_text_city, "c".repeat(64));
		refused(screen, R.id.client_details_text_city, R.string.client_error_text_toolong_64);
		AppDriver.type(screen, R.id.client_details_text_city, "");
		AppDriver.type(screen, R.id.client_details_text_pczip, "D2X1Y4");
		// D2X1Y4 fails the postal-code check for the default country.
		refused(screen, R.id.client_details_text_pczip, R.string.client_error_pc_invalid);
		((Spinner) screen.findViewById(R.id.client_details_spinner_countries)).setSelection(1);
		// The country picked at index 1 changes the check to zip codes, as the refusals that
		// follow show.
		AppDriver.idle();
		AppDriver.type(screen, R.id.client_details_text_pczip, "902101");
		// The zip field keeps 5 characters, so 902101 becomes 90210.
		assertEquals("90210", AppDriver.text(screen, R.id.client_details_text_pczip));
		AppDriver.type(screen, R.id.client_details_text_pczip, "9021");
		refused(screen, R.id.client_details_text_pczip, R.string.client_error_zip_invalid);
		// None of the refused saves stored anything.
		assertEquals(0, clients().length());
	}

	@Test
	public void deleteAfterAddRemovesTheNewClient() throws Exception {
		final ClientActivity screen = openNew(ClientListTest.openList(AppDriver.signIn()));
		AppDriver.type(screen, R.id.client_details_text_firstname, "Carl");
		AppDriver.type(screen, R.id.client_details_text_lastname, "Client");
		AppDriver.done(screen);
		// The summary after the add gives the delete menu a client to act on.
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(screen).contains(screen.getString(R.string.client_option_history_desc_none)), 10000));
		AppDriver.tapMenu(screen, R.id.item_delete);
		final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation names the client just added by its full name.
		assertEquals(String.format(screen.getString(R.string.client_confirmation_delete_message_one), "Carl Client"), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppDriver.waitFor(() -> screen.isFinishing(), 10000));
		assertTrue(ClientListTest.toasted(String.format(screen.getString(R.string.client_toast_delete_done_one), "Carl")));
		// The backend list is empty again after the delete.
		assertEquals(0, clients().length());
	}

	/** Taps Add in the client list and returns the new client's form. */
	static ClientActivity openNew(final ClientListActivity list) {
		AppDriver.tapMenu(list, R.id.clientlist_item_add);
		// follow returns the activity that the Add tap started.
		final ClientActivity screen = (ClientActivity) AppDriver.follow();
		// Idling lets the new form finish its setup before fields are typed.
		AppDriver.idle();
		return screen;
	}

	/** Saves, then checks that the field shows the message. */
	private static void refused(final Activity activity, final int field, final int message) {
		AppDriver.done(activity);
		// String.valueOf turns a missing error into "null", so the assert fails instead of
		// throwing.
		assertEquals(activity.getString(message), String.valueOf(((EditText) activity.findViewById(field)).getError()));
	}

	/** The signed-in merchant's clients as the backend lists them. */
	private static JSONArray clients() throws Exception {
		// Each call fetches the whole list again, so it reflects the latest saves.
		return AppDriver.postSigned("getClientList.php").getJSONArray("clients");
	}
}
