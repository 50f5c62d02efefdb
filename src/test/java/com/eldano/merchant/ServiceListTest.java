/*
 * Drives the services list of a signed-in app under Robolectric, after seeding groups and services
 * on the backend so the list loads them when it opens. Helpers shared from ServiceEditTest open
 * the list, open a row and read the stored services. The helpers below add a group, fold a group
 * row, tick a service's checkbox and press a dialog button. Each check then reads either the
 * screen text, the started activity, a dialog or toast, or the backend's record.
 */
package com.eldano.merchant;

import static com.eldano.merchant.ServiceEditTest.addService;
import static com.eldano.merchant.ServiceEditTest.openRow;
import static com.eldano.merchant.ServiceEditTest.openServices;
import static com.eldano.merchant.ServiceEditTest.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The services list (ServiceListActivity): services by group, collapsed groups remembered, taps
 * that open a service or a group, and deleting the checked services.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceListTest {

	@Test
	public void servicesAreListedByGroup() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// addGroup returns the new group's id, so Haircut lands in Hair; Manicure gets group 0 and
		// is shown under the orphans header, as the order check below expects.
		addService("Haircut", addGroup("Hair"));
		addService("Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final String shown = AppDriver.screenText(list);
		final String orphans = list.getString(R.string.servicelist_group_orphans);
		// Searching "Hair\n" instead of "Hair" keeps the match off the start of "Haircut"; the
		// first argument prints the whole screen if the order fails.
		assertTrue(shown, shown.indexOf(orphans) < shown.indexOf("Manicure") && shown.indexOf("Manicure") < shown.indexOf("Hair\n")
				&& shown.indexOf("Hair\n") < shown.indexOf("Haircut"));

		// Group index 1 is Hair, because the orphans header takes index 0.
		collapse(list, 1);
		assertFalse(AppDriver.screenText(list).contains("Haircut"));
		// Leaving for the calendar and opening a fresh list shows the folded state outlives the
		// activity.
		list.findViewById(R.id.item_calendar).performClick();
		final ServiceListActivity again = openServices(AppDriver.follow());
		assertFalse(AppDriver.screenText(again).contains("Haircut"));

		// Tapping the orphans header must start nothing, so the next started activity stays null.
		AppDriver.find(again.findViewById(R.id.service_list), orphans).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		AppDriver.find(again.findViewById(R.id.service_list), "Hair").performClick();
		final Activity group = AppDriver.follow();
		assertEquals(ServiceGroupActivity.class, group.getClass());
		assertTrue(AppDriver.screenText(group).contains("Hair"));
		final Activity service = openRow(again, "Manicure");
		assertEquals(ServiceActivity.class, service.getClass());
		assertTrue(AppDriver.screenText(service).contains("Manicure"));
	}

	@Test
	public void checkedServicesAreDeleted() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// All three go to group 0, so each is an orphan row.
		addService("Manicure", 0);
		addService("Pedicure", 0);
		addService("Haircut", 0);
		final ServiceListActivity list = openServices(calendar);
		check(list, "Manicure");
		check(list, "Pedicure");
		AppDriver.tapMenu(list, R.id.servicelist_item_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The count form of the message is formatted with 2, one for each checked row.
		assertEquals(list.getString(R.string.service_confirmation_delete_message_all, 2), shadowOf(dialog).getMessage().toString());
		// Cancelling shows a toast and leaves all three records on the backend.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(list.getString(R.string.service_toast_delete_cancelled_all), ShadowToast.getTextOfLatestToast());
		assertEquals(3, services().length());

		// The two ticks survive the cancel, so this second delete acts on the same pair.
		AppDriver.tapMenu(list, R.id.servicelist_item_delete);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Deletion is asynchronous, so the backend is polled for up to 10000 ms until one record
		// is left.
		assertTrue(AppDriver.waitFor(() -> services().length() == 1, 10000));
		assertEquals("Haircut", services().optJSONObject(0).optString("name"));
		assertTrue(AppDriver.waitFor(() -> !AppDriver.screenText(list).contains("Pedicure"), 10000));
		assertFalse(AppDriver.screenText(list).contains("Manicure"));
	}

	@Test
	public void selectAllTakesServicesOfCollapsedGroupsAndKeepsOne() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addService("Haircut", addGroup("Hair"));
		addService("Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		// Hair is folded first, to show select-all also reaches services whose rows are hidden.
		collapse(list, 1);
		AppDriver.tapMenu(list, R.id.servicelist_item_select_all);
		AppDriver.tapMenu(list, R.id.servicelist_item_delete);
		final AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		// With every service checked, including Haircut in the folded group, delete shows this
		// refusal instead of a confirmation.
		assertEquals(list.getString(R.string.service_cannot_delete_message_multiple), shadowOf(refusal).getMessage().toString());
		click(refusal, AlertDialog.BUTTON_POSITIVE);

		AppDriver.tapMenu(list, R.id.servicelist_item_deselect_all);
		// With Manicure alone checked, the one-service form of the message names it.
		check(list, "Manicure");
		AppDriver.tapMenu(list, R.id.servicelist_item_delete);
		assertEquals(list.getString(R.string.service_confirmation_delete_message_one, "Manicure"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The confirmation is never answered, so both records remain.
		assertEquals(2, services().length());
	}

	static int addGroup(final String name) throws Exception {
		// Posts a signed insert of what=group and returns data.group_id from the reply, for
		// addService to place a service in it.
		return AppDriver.postSigned("putService.php", "what", "group", "op", "insert", "data", "{\"name\":\"" + name + "\"}").getJSONObject("data").getInt("group_id");
	}

	/** Taps the row of a group (not its name), which folds it. */
	static void collapse(final ServiceListActivity list, final int group) {
		final ExpandableListView view = (ExpandableListView) list.findViewById(R.id.service_list);
		// A group index is not a row index: with orphans open above Hair (header 0, Manicure 1),
		// Hair's flat position is 2.
		final int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// getChildAt counts only attached rows, so the first visible position is subtracted to
		// reach Hair's row view.
		view.performItemClick(view.getChildAt(flat - view.getFirstVisiblePosition()), flat, group);
		AppDriver.idle();
	}

	static void check(final ServiceListActivity list, final String name) {
		// find can return a text view nested inside the row, so the loop climbs until the parent
		// is the list itself, which makes row the whole list row.
		View row = AppDriver.find(list.findViewById(R.id.service_list), name);
		while (!(row.getParent() instanceof ExpandableListView)) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.service_list_selected).performClick();
	}

	static void click(final AlertDialog dialog, final int button) {
		// Idling after the click lets the dialog's handler and any toast it posts run before the
		// caller asserts.
		dialog.getButton(button).performClick();
		AppDriver.idle();
	}
}
