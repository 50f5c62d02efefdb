/*
 * Drives the signed-in app under Robolectric through the AppDriver and AccountSteps helpers, which
 * sign in, move to started activities and post straight to the backend. The first test opens eight
 * screens from the side menu in turn and checks each one's class. It then checks that Back first
 * opens the menu and only then asks to exit. The others check the profile pop-up's three rows, and
 * that a session ended at the backend returns the user to the sign-in view with an authentication
 * toast.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The side menu from every top screen, Back on a top screen, the profile pop-up (profile, account
 * details, sign out) and an expired session.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

	@Test
	public void sideMenuOpensEveryTopScreenAndBackAsksToExit() throws Exception {
		Activity screen = AppDriver.signIn();
		// items and screens are paired by index, so a new menu entry needs its activity at the
		// same position in both arrays.
		final int[] items = { R.id.item_business, R.id.item_personnel, R.id.item_clients, R.id.item_services,
				R.id.item_assistant, R.id.item_alerts, R.id.item_account_settings, R.id.item_calendar };
		final Class<?>[] screens = { BusinessActivity.class, StaffListActivity.class, ClientListActivity.class,
				ServiceListActivity.class, HelpActivity.class, AlertListActivity.class, UserActivity.class, CalendarActivity.class };
		for (int i = 0; i < items.length; i++) {
			screen.findViewById(items[i]).performClick();
			// screen is replaced by the result of follow, so the next item is clicked in the newly
			// shown screen.
			screen = AppDriver.follow();
			assertEquals(screens[i], screen.getClass());
			// A condition that never holds makes waitFor simply run out its 300 ms, which lets the
			// new screen settle before the next click.
			AppDriver.waitFor(() -> false, 300);
		}

		// The loop ends on the calendar, the last item, so the Back checks run there.
		final EldanoActivity calendar = (EldanoActivity) screen;
		calendar.getSlidingMenu().showContent();
		// The current screen's item only opens the menu.
		calendar.findViewById(R.id.item_calendar).performClick();
		assertTrue(calendar.getSlidingMenu().isMenuShowing());
		assertFalse(AppDriver.hasStarted(CalendarActivity.class));
		// With the content showing, Back first opens the menu; only a second Back shows the exit
		// dialog.
		calendar.getSlidingMenu().showContent();
		calendar.onBackPressed();
		assertTrue(calendar.getSlidingMenu().isMenuShowing());
		calendar.onBackPressed();
		final AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(calendar.getString(R.string.conf_back_exit), shadowOf(exit).getMessage().toString());
		// After the confirm click, idle runs the pending work, and only then does isFinishing
		// report true.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(calendar.isFinishing());
	}

	/** Opens the profile pop-up from the side menu and taps one of its rows. */
	private static Dialog tapProfileRow(final Activity screen, final int row) {
		screen.findViewById(R.id.item_account).performClick();
		AppDriver.idle();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(row).performClick();
		AppDriver.idle();
		return dialog;
	}

	@Test
	public void profilePopupOpensTheProfileAndTheAccountAndSignsOut() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		// The current-account row starts the staff list and, from it, the staff screen for the
		// signed-in owner, so both are checked.
		final Dialog dialog = tapProfileRow(calendar, R.id.account_current);
		assertEquals("Ann Owner", ((TextView) dialog.findViewById(R.id.account_profile_name)).getText().toString());
		assertTrue(AppDriver.hasStarted(StaffListActivity.class));
		final StaffActivity staff = AppDriver.launchStarted(StaffActivity.class);
		AppDriver.waitFor(() -> false, 500);
		assertTrue(AppDriver.screenText(staff).contains("Ann Owner"));

		tapProfileRow(calendar, R.id.account_details);
		assertEquals(UserActivity.class, AppDriver.follow().getClass());

		// The token and merchant id are kept before sign-out so the same token can be sent again
		// afterwards.
		final String token = app.getSession().getToken();
		final String merchant = String.valueOf(app.getSession().getProfile().merchId);
		// A result of 0 here shows the token works, which makes the later -9 evidence that
		// sign-out ended it.
		assertEquals(0, AppDriver.postAs(token, "getStaffList.php", "merch_id", merchant).getInt("result"));
		tapProfileRow(calendar, R.id.account_signout);
		assertFalse(app.getSession().isActive());
		assertEquals(AccountActivity.class, AppDriver.follow().getClass());
		AppDriver.waitFor(() -> false, 500);
		// logout.php closed the session at the backend too.
		assertEquals(-9, AppDriver.postAs(token, "getStaffList.php", "merch_id", merchant).getInt("result"));
	}

	@Test
	public void expiredSessionSignsOutToSignIn() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		calendar.findViewById(R.id.item_account_settings).performClick();
		final Activity user = AppDriver.follow();
		AppDriver.waitFor(() -> false, 500);
		// The backend ends the session (as when it expires there).
		AppDriver.postAs(app.getSession().getToken(), "logout.php");

		// The password change is the first request after the backend ended the session, so its
		// failure must sign out, show the toast and start AccountActivity.
		user.findViewById(R.id.user_option_credentials).performClick();
		AccountSteps.type(user, R.id.view_change_password, R.id.user_old_password, "secret1");
		AccountSteps.type(user, R.id.view_change_password, R.id.user_new_password, "secret2");
		AccountSteps.type(user, R.id.view_change_password, R.id.user_new_password_verif, "secret2");
		AccountSteps.click(user, R.id.view_change_password, R.id.change_password_proceed);
		// The 20000 ms limit allows for the backend round trip; the assertion fails if
		// AccountActivity has not started by then.
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(AccountActivity.class), 20000));
		assertFalse(app.getSession().isActive());
		assertEquals(app.getString(R.string.authentication_error), ShadowToast.getTextOfLatestToast());
		assertTrue(AccountSteps.shows(AppDriver.follow(), R.id.view_login));

		// Signed in again, the session ends again: Clients from the side menu ends on sign-in too.
		final CalendarActivity again = AppDriver.signIn();
		AppDriver.postAs(app.getSession().getToken(), "logout.php");
		again.findViewById(R.id.item_clients).performClick();
		AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.hasStarted(AccountActivity.class), 20000));
		assertTrue(AccountSteps.shows(AppDriver.follow(), R.id.view_login));
	}
}
