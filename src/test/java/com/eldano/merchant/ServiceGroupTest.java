/*
 * Tests the service group screens opened from the services list. Creating a group needs a name,
 * and saving an unchanged name shows only a no-change toast. A renamed group is deleted under its
 * new name, and deleting a group moves its services to group 0 and drops the group's header from
 * the list. Groups and services are stored directly with the helpers from ServiceListTest and
 * ServiceEditTest, and groups() reads the stored groups back.
 */
package com.eldano.merchant;

import static com.eldano.merchant.ServiceEditTest.addService;
import static com.eldano.merchant.ServiceEditTest.openServices;
import static com.eldano.merchant.ServiceEditTest.services;
import static com.eldano.merchant.ServiceListTest.addGroup;
import static com.eldano.merchant.ServiceListTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Service groups (ServiceGroupActivity): create with its name required, edit, and delete, which
 * moves the group's services to the "no group" entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceGroupTest {

	@Test
	public void groupIsCreatedWithAName() throws Exception {
		final ServiceListActivity list = openServices(AppDriver.signIn());
		AppDriver.tapMenu(list, R.id.item_add_service_group);
		final Activity screen = AppDriver.follow();
		AppDriver.type(screen, R.id.service_group_text_description, "Cuts and colours");
		AppDriver.done(screen);
		// Without a name, the save is refused with a field error and no group is stored.
		assertEquals(screen.getString(R.string.service_group_error_details_name_empty),
				String.valueOf(((EditText) screen.findViewById(R.id.service_group_details_text_name)).getError()));
		assertEquals(0, groups().length());

		AppDriver.type(screen, R.id.service_group_details_text_name, "Hair");
		AppDriver.done(screen);
		// A successful create closes the screen; the stored group carries the name, with the
		// description stored as short_desc.
		assertTrue(AppDriver.waitFor(() -> screen.isFinishing(), 10000));
		assertEquals(screen.getString(R.string.service_toast_operation_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Hair", groups().getJSONObject(0).getString("name"));
		assertEquals("Cuts and colours", groups().getJSONObject(0).getString("short_desc"));
	}

	@Test
	public void groupIsEdited() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		addGroup("Hair");
		addService("Haircut", 0);
		final Activity group = openGroup(openServices(calendar), "Hair");
		group.findViewById(R.id.service_group_option_details).performClick();
		AppDriver.tapMenu(group, R.id.item_edit);
		AppDriver.type(group, R.id.service_group_details_text_name, "Hair");
		AppDriver.done(group);
		// Saving the same name shows the no-change toast right away, with no wait, unlike the
		// renamed save below.
		assertEquals(group.getString(R.string.service_group_toast_operation_no_change), ShadowToast.getTextOfLatestToast());

		AppDriver.tapMenu(group, R.id.item_edit);
		AppDriver.type(group, R.id.service_group_details_text_name, "Hair and beauty");
		AppDriver.done(group);
		// Both the stored name and the success toast are awaited before the screen text is
		// checked.
		assertTrue(AppDriver.waitFor(() -> "Hair and beauty".equals(groups().optJSONObject(0).optString("name")), 10000));
		assertTrue(AppDriver.waitFor(() -> group.getString(R.string.service_toast_operation_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(AppDriver.screenText(group).contains("Hair and beauty"));

		// Deleted from the same screen, the group goes by the name it was saved with.
		AppDriver.home(group);
		AppDriver.tapMenu(group, R.id.item_delete);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must use the saved name "Hair and beauty", not the name the group was
		// created with.
		assertEquals(group.getString(R.string.service_group_confirmation_delete_message_one, "Hair and beauty"), shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(group.getString(R.string.service_group_toast_delete_done_one, "Hair and beauty")), 10000));
	}

	@Test
	public void deletedGroupLeavesItsServicesInNoGroup() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// addGroup returns the new group's id, so Haircut is stored in Hair and Manicure in no
		// group.
		addService("Haircut", addGroup("Hair"));
		addService("Manicure", 0);
		final ServiceListActivity list = openServices(calendar);
		final Activity group = openGroup(list, "Hair");
		AppDriver.tapMenu(group, R.id.item_delete);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling keeps the group and shows a cancel toast; confirming then finishes the screen
		// and deletes the group.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(group.getString(R.string.service_group_toast_delete_cancelled_one, "Hair"), ShadowToast.getTextOfLatestToast());
		AppDriver.tapMenu(group, R.id.item_delete);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(group.isFinishing());
		assertTrue(AppDriver.waitFor(() -> groups().length() == 0, 10000));
		assertEquals(0, services().getJSONObject(0).getInt("group_id"));
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(group.getString(R.string.service_group_toast_delete_done_one, "Hair")), 10000));

		// The list is opened again through the calendar so it reflects the backend after the
		// delete: the "Hair" header, matched as the line "Hair\n", must be gone, and the no-group
		// entry must come before Haircut.
		list.findViewById(R.id.item_calendar).performClick();
		final String shown = AppDriver.screenText(openServices(AppDriver.follow()));
		assertFalse(shown, shown.contains("Hair\n"));
		assertTrue(shown, shown.indexOf(list.getString(R.string.servicelist_group_orphans)) < shown.indexOf("Haircut"));
	}

	static Activity openGroup(final ServiceListActivity list, final String name) throws Exception {
		// Unlike openRow, the view showing the name is clicked directly, and the screen it opens
		// is returned.
		AppDriver.find(list.findViewById(R.id.service_list), name).performClick();
		return AppDriver.follow();
	}

	static JSONArray groups() {
		// Reads the same backend list as services() but takes its groups array; checked exceptions
		// are wrapped so groups() can be used inside waitFor conditions.
		try {
			return AppDriver.postSigned("getServiceList.php").getJSONArray("groups");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
