/*
 * Tests the client list screen: its rows and phone text, the search over names, mobile and email,
 * and the loading and empty states. It also checks deleting the clients ticked in the list after a
 * confirmation. The static helpers at the end are shared with ClientDetailsTest and
 * ClientEditTest. They store and look up clients through signed backend calls, open the list from
 * a side menu and read or find rows by name. They also wait for toasts and for exact row contents.
 * Clients are always stored through addClient before openList, so the list loads them on opening.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Clients: the list and search, with the loading, empty and no-match states, and the delete of
 * the checked clients from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientListTest {

	@Test
	public void listShowsClientsAndSearchesNamesMobileAndEmail() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addClient("\"firstname\":\"Carl\",\"lastname\":\"Client\",\"mobile\":\"+15145550123\",\"email\":\"c.c@mail.example\"");
		addClient("\"firstname\":\"Dana\",\"lastname\":\"Doe\",\"email\":\"dd@mail.example\"");
		final ClientListActivity list = openList(calendar);
		final View screen = list.getWindow().getDecorView();
		// Both clients are expected in this order, since shows compares the whole list.
		assertTrue(shows(screen, "Carl Client", "Dana Doe"));
		assertTrue(AppDriver.screenText(list).contains("(514) 555-0123"));
		// Dana has no mobile, so her row shows the empty-phone text.
		assertTrue(AppDriver.screenText(list).contains(list.getString(R.string.client_list_phone_empty)));

		// Uppercase CARL still matches, so the search ignores case.
		search(list, "CARL");
		assertTrue(shows(screen, "Carl Client"));
		search(list, "doe");
		assertTrue(shows(screen, "Dana Doe"));
		// The digits 0123 match Carl's mobile, and dd@ below matches Dana's email.
		search(list, "0123");
		assertTrue(shows(screen, "Carl Client"));
		search(list, "dd@");
		assertTrue(shows(screen, "Dana Doe"));
		search(list, "zzz");
		// With no match the list is hidden, so the no-match text is awaited instead of rows.
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(list).contains(list.getString(R.string.client_list_no_match)), 10000));
		search(list, "");
		// An empty search brings back every client.
		assertTrue(shows(screen, "Carl Client", "Dana Doe"));
	}

	@Test
	public void listShowsLoadingThenEmptyMessage() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final List<Runnable> held = new ArrayList<Runnable>();
		// Queuing the tasks instead of running them keeps the list in its loading state so the
		// loading text can be checked.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		calendar.findViewById(R.id.item_clients).performClick();
		final Activity list = AppDriver.follow();
		assertTrue(AppDriver.screenText(list).contains(list.getString(R.string.common_loading)));
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The default executor is restored first; then the held tasks run, so the empty-list text
		// can appear.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(list).contains(list.getString(R.string.client_list_message_empty)), 10000));
	}

	@Test
	public void adminDeletesCheckedClientsAfterConfirming() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final int carl = addClient("\"firstname\":\"Carl\",\"lastname\":\"Client\"");
		final int dana = addClient("\"firstname\":\"Dana\",\"lastname\":\"Doe\"");
		final int eve = addClient("\"firstname\":\"Eve\",\"lastname\":\"Evans\"");
		final ClientListActivity list = openList(calendar);
		final View screen = list.getWindow().getDecorView();
		// The delete item stays hidden until at least one row is ticked.
		assertFalse(AppDriver.menuItem(list, R.id.clientlist_item_delete).isVisible());
		row(screen, "Carl Client").findViewById(R.id.client_list_selected).performClick();
		row(screen, "Eve Evans").findViewById(R.id.client_list_selected).performClick();

		AppDriver.tapMenu(list, R.id.clientlist_item_delete);
		final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation counts the 2 ticked clients.
		assertEquals(String.format(list.getString(R.string.client_confirmation_delete_message_all), 2), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(toasted(list.getString(R.string.client_toast_delete_cancelled_all)));

		AppDriver.tapMenu(list, R.id.clientlist_item_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the unticked Dana remains after the confirmed delete.
		assertTrue(shows(screen, "Dana Doe"));
		// The done toast expected here is the single-client message naming Eve.
		assertTrue(toasted(String.format(list.getString(R.string.client_toast_delete_done_one), "Eve")));
		assertNull(stored(carl));
		assertNotNull(stored(dana));
		assertNull(stored(eve));
		// With no row ticked any more, the delete item is hidden again.
		assertFalse(AppDriver.menuItem(list, R.id.clientlist_item_delete).isVisible());
	}

	//############################################################################################
	// Helpers shared by the client tests
	//############################################################################################

	/** Waits for a toast with the given text. */
	static boolean toasted(final String text) {
		// Used where a toast is the only sign that an action finished.
		return AppDriver.waitFor(() -> ShadowToast.showedToast(text), 10000);
	}

	/** Opens the client list from the side menu of the given screen and waits for its answer. */
	static ClientListActivity openList(final EldanoActivity from) {
		from.findViewById(R.id.item_clients).performClick();
		// followLoaded is used so callers get the list after its first load.
		return (ClientListActivity) AppDriver.followLoaded();
	}

	/** The names the client list under the given view shows, top to bottom. */
	static List<String> rows(final View root) {
		final List<String> names = new ArrayList<String>();
		final ListView listView = (ListView) root.findViewById(R.id.client_list);
		// A hidden list yields no names, so the loading, empty and no-match states all read as an
		// empty list.
		for (int i = 0; listView.isShown() && i < listView.getChildCount(); i++) {
			names.add(((TextView) listView.getChildAt(i).findViewById(R.id.client_list_name)).getText().toString());
		}
		return names;
	}

	/** Waits until the client list under the given view shows exactly the given names. */
	static boolean shows(final View root, final String... names) {
		// The names must match exactly and in order; an empty names array waits for a list with no
		// visible rows.
		return AppDriver.waitFor(() -> rows(root).equals(List.of(names)), 10000);
	}

	/** The row of the client list under the given view that shows the given name. */
	static View row(final View root, final String name) {
		final ViewGroup listView = (ViewGroup) root.findViewById(R.id.client_list);
		for (int i = 0; i < listView.getChildCount(); i++) {
			final View row = listView.getChildAt(i);
			// Only the name view of each row is compared, as an exact match.
			if (((TextView) row.findViewById(R.id.client_list_name)).getText().toString().equals(name)) {
				return row;
			}
		}
		// The failure lists the rows that were shown, to tell a missing client from a list not yet
		// loaded.
		throw new AssertionError("No row " + name + " in " + rows(root));
	}

	/** Types the text into the search box. */
	static void search(final Activity activity, final String text) {
		((EditText) activity.findViewById(R.id.client_edit_find)).setText(text);
	}

	/** Stores a client of the signed-in merchant as the app's insert sends it; returns its id. */
	static int addClient(final String fields) throws Exception {
		// The fields are wrapped in braces to form the JSON object; the new id is read from
		// data.client_id in the reply.
		return AppDriver.postSigned("putClient.php", "op", "insert", "what", "client", "data", "{" + fields + "}")
				.getJSONObject("data").getInt("client_id");
	}

	/** The client with the given id as the backend lists it, or null. */
	static JSONObject stored(final int clientId) throws Exception {
		// The whole list is fetched on each call and scanned by id; null means the backend no
		// longer has the client.
		final JSONArray clients = AppDriver.postSigned("getClientList.php").getJSONArray("clients");
		for (int i = 0; i < clients.length(); i++) {
			if (clients.getJSONObject(i).getInt("client_id") == clientId) {
				return clients.getJSONObject(i);
			}
		}
		return null;
	}
}
