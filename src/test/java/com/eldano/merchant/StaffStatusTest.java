/*
 * Exercises the staff screens' status controls end to end: each test signs in, changes backend
 * data with signed calls, works the screen's buttons, and then checks both what is shown and the
 * record StaffListTest.stored reads back. The online toggle is tried first without the needed
 * setup and then with it. A status answer with an unexpected result is fed straight into the staff
 * API's completion handler. A new staff member, Bob, goes through invite, acceptance, block,
 * unblock and finally promotion to administrator. changeAdmin serves both administrator attempts
 * and expects the choice dialog to list Bob alone.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.eldano.backend.EldanoAPIMethodCallback;
import com.eldano.backend.rest.RESTRequestStatus;

import org.json.JSONObject;
import org.json.ex.JSONObjectEx;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/**
 * Status of a staff member (StaffActivity, StaffListActivity): online toggle, invite, block and
 * unblock, change of administrator.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffStatusTest {

	@Test
	public void onlineToggleTellsWhatIsMissingThenSwitches() throws Exception {
		// Ann starts with no services, so the first switch to online is refused with the
		// incomplete-services toast.
		final StaffActivity ann = StaffListTest.openStaff(StaffListTest.openList(AppDriver.signIn()), "Ann Owner");
		final ToggleButton toggle = (ToggleButton) ann.findViewById(R.id.staff_option_status_toggle);
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(ann.getString(R.string.staff_status_online_fail_incomplete_services)), 10000));
		// The toggle must come back enabled and unchecked, so the refusal leaves it neither locked
		// nor showing online.
		assertTrue(AppDriver.waitFor(() -> toggle.isEnabled(), 5000));
		assertFalse(toggle.isChecked());
		assertTrue(AppDriver.screenText(ann).contains(ann.getString(R.string.staff_option_status_offline)));

		// With a service and the calendar mode, the staff member can go online, and back offline.
		final int annId = AppDriver.app().getSession().getProfile().staffId;
		// The service is put straight into the backend, then assigned to Ann, and avail_cal is set
		// to 2; after these calls the same toggle succeeds.
		final int service = AppDriver.postSigned("putService.php", "op", "insert", "what", "service", "data",
				"{\"name\":\"Haircut\",\"duration\":30,\"status\":1}").getJSONObject("data").getInt("service_id");
		AppDriver.postSigned("putStaff.php", "op", "update", "what", "services", "data", "{\"staff_id\":" + annId + ",\"service_list\":[" + service + "]}");
		AppDriver.postSigned("putStaff.php", "op", "update", "what", "staff", "data", "{\"staff_id\":" + annId + ",\"avail_cal\":2}");
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(ann.getString(R.string.staff_status_online_success)), 10000));
		assertTrue(AppDriver.waitFor(() -> toggle.isChecked() && toggle.isEnabled(), 5000));
		assertTrue(AppDriver.screenText(ann).contains(ann.getString(R.string.staff_option_status_online)));
		// The backend now stores status 1 for Ann; the second tap below brings it back to 0.
		assertEquals(1, StaffListTest.stored("Ann").getInt("status"));
		toggle.performClick();
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(ann.getString(R.string.staff_status_offline_success)), 10000));
		assertEquals(0, StaffListTest.stored("Ann").getInt("status"));
	}

	@Test
	public void refusedStatusAnswerLeavesTheStaffAsItWas() throws Exception {
		final EldanoApp app = AppDriver.app();
		final StaffActivity ann = StaffListTest.openStaff(StaffListTest.openList(AppDriver.signIn()), "Ann Owner");
		final ToggleButton toggle = (ToggleButton) ann.findViewById(R.id.staff_option_status_toggle);

		// A status answer with a result that is neither success nor a common error code, as the
		// staff API hands it on.
		ReflectionHelpers.callInstanceMethod(app.getApi().staff, "updateStatusComplete",
				ClassParameter.from(int.class, 10),
				ClassParameter.from(WeakReference.class, new WeakReference<EldanoAPIMethodCallback>(app.getDataProvider().getStaff())),
				ClassParameter.from(RESTRequestStatus.class, RESTRequestStatus.Success),
				ClassParameter.from(JSONObjectEx.class, new JSONObjectEx("{\"result\":-12,\"data\":{\"status_result\":0,\"online\":false}}")));
		// Runs the main-thread work that the direct call posted; an unchecked, enabled toggle that
		// still shows offline means the answer with result -12 was not applied.
		AppDriver.idle();
		assertFalse(toggle.isChecked());
		assertTrue(toggle.isEnabled());
		assertTrue(AppDriver.screenText(ann).contains(ann.getString(R.string.staff_option_status_offline)));
	}

	@Test
	public void inviteBlockUnblockAndChangeOfAdministrator() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// The nanosecond suffix gives each run an unused email, so the insert does not collide
		// with a staff member left by an earlier run.
		final String email = "bob" + System.nanoTime() + "@shop.example";
		AppDriver.postSigned("putStaff.php", "op", "insert", "what", "staff", "data",
				"{\"firstname\":\"Bob\",\"lastname\":\"Barber\",\"email\":\"" + email + "\"}");
		StaffListActivity list = StaffListTest.openList(calendar);
		final StaffActivity bob = StaffListTest.openStaff(list, "Bob Barber");
		final Button invite = (Button) bob.findViewById(R.id.staff_option_invite_button);
		// The invite button changes to the invited label and disables itself before the backend
		// answers; the success toast follows and the stored invite status becomes 1.
		invite.performClick();
		assertEquals(bob.getString(R.string.common_button_invited), invite.getText().toString());
		assertFalse(invite.isEnabled());
		assertTrue(AppDriver.screenText(bob).contains(bob.getString(R.string.staff_option_invite_desc_invited)));
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(bob.getString(R.string.staff_toast_operation_success)), 10000));
		assertEquals(1, StaffListTest.stored("Bob").getInt("invite_status"));

		// Bob cannot become the administrator before he takes the invite.
		changeAdmin(list);
		// Bob is the only candidate in the dialog, yet the backend refuses him, which the
		// not-valid-user toast shows.
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(bob.getString(R.string.book_fail_not_valid_user)), 10000));

		// Bob takes the invite from his own device; the staff screen then offers to block him.
		final String code = new JSONObject(AppDriver.post("mail?to=" + email)).getJSONObject("mail").getString("code");
		final String inviteId = "" + new JSONObject(AppDriver.post("login.php", "what", "proceed_verif_invite", "email", email, "code", code,
				"client_version", "1.0")).getInt("invite_id");
		AppDriver.post("login.php", "what", "proceed_invite", "invite_id", inviteId, "email", email, "account_mode", "new_account",
				"pwd", "secret2", "client_version", "1.0");
		// Going home and opening the list again makes the staff screen load Bob as he is after
		// accepting the invite.
		AppDriver.home(bob);
		list = StaffListTest.openList(calendar);
		final StaffActivity bobAgain = StaffListTest.openStaff(list, "Bob Barber");
		final Button block = (Button) bobAgain.findViewById(R.id.staff_option_block_button);
		assertEquals(bob.getString(R.string.common_button_block), block.getText().toString());
		// The label flips to Unblock at once, while the button stays disabled until the answer;
		// once it is enabled again the backend stores status 2.
		block.performClick();
		assertEquals(bob.getString(R.string.common_button_unblock), block.getText().toString());
		assertTrue(AppDriver.waitFor(() -> block.isEnabled(), 10000));
		assertEquals(2, StaffListTest.stored("Bob").getInt("status"));
		// His details and back: the button still offers what the backend's status calls for.
		bobAgain.findViewById(R.id.staff_option_details).performClick();
		AppDriver.home(bobAgain);
		assertEquals(bob.getString(R.string.common_button_unblock), block.getText().toString());
		// Unblocking restores the Block label and a stored status of 0, and an unblocked Bob is
		// what changeAdmin's dialog check requires.
		block.performClick();
		assertEquals(bob.getString(R.string.common_button_block), block.getText().toString());
		assertTrue(AppDriver.waitFor(() -> block.isEnabled(), 10000));
		assertEquals(0, StaffListTest.stored("Bob").getInt("status"));

		// Now Bob becomes the administrator, and the signed-in owner is signed out.
		changeAdmin(list);
		// Signing the owner out starts the account screen; Bob's own login then shows a profile
		// whose admin_id equals his staff_id.
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(AccountActivity.class), 10000));
		assertTrue(ShadowToast.showedToast(bob.getString(R.string.change_admin_logged_out)));
		final JSONObject profile = new JSONObject(AppDriver.post("login.php", "what", "login", "login", email, "password", "secret2",
				"client_version", "1.0")).getJSONObject("data").getJSONArray("profiles").getJSONObject(0);
		assertEquals(profile.getInt("staff_id"), profile.getInt("admin_id"));
	}

	/** Picks Bob as the new administrator from the staff list's menu and confirms. */
	private static void changeAdmin(final StaffListActivity list) {
		// The menu item opens a dialog of candidates; exactly one row is expected, and none may
		// show the blocked label.
		AppDriver.tapMenu(list, R.id.stafflist_item_admin);
		final ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.staff_list);
		assertEquals(1, choices.getChildCount());
		assertEquals(null, AppDriver.find(choices, list.getString(R.string.common_status_blocked)));
		choices.getChildAt(0).performClick();
		AppDriver.idle();
		// Tapping the row asks for confirmation with the conf_admin message; the positive button
		// sends the change, and idle lets its results run.
		assertEquals(list.getString(R.string.conf_admin), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}
}
