package com.eldano.merchant;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The alert list from the side menu, its empty state, its alerts, and its
 * tips dialog, shown until the user taps "Got it". Also the helpers of the Alert tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertListTest {

	@Test
	public void sideMenuListsAlertsAndShowsTipsUntilGotIt() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		AlertListActivity list = openList(calendar);
		final AlertListActivity empty = list;
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(empty).contains(empty.getString(R.string.alert_list_message_empty)), 20000));
		// "Later" keeps the tips for the next visit; "Got it" ends them.
		press(tips(list), DialogInterface.BUTTON_NEGATIVE);
		list = openList(calendar);
		assertTrue(shadowOf(tips(list)).getView().findViewById(R.id.tips_text_main).isShown());
		press(tips(list), DialogInterface.BUTTON_POSITIVE);

		requestAppointment("2030-01-10 10:00:00", "Client", "");
		list = openList(calendar);
		assertNull(list.getSupportFragmentManager().findFragmentByTag("tips"));
		final Activity shown = list;
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(shown).contains("Bob Client"), 20000));
		assertTrue(AppDriver.screenText(list).contains("10:00 - 11:00"));
	}

	private static AlertListActivity openList(final EldanoActivity from) {
		from.findViewById(R.id.item_alerts).performClick();
		return (AlertListActivity) AppDriver.follow();
	}

	private static AlertDialog tips(final AlertListActivity list) {
		return (AlertDialog) ((TipsDialog) list.getSupportFragmentManager().findFragmentByTag("tips")).getDialog();
	}

	/** Presses a button of a dialog and waits until the dialog is closed. */
	static void press(final AlertDialog dialog, final int which) {
		dialog.getButton(which).performClick();
		assertTrue(AppDriver.waitFor(() -> !dialog.isShowing(), 5000));
	}

	/** The signed-in user's profile. */
	static Profile profile() {
		return AppDriver.app().getSession().getProfile();
	}

	/**
	 * Requests an appointment of Bob with the given last name for the signed-in merchant from
	 * the client's side (an alert for the merchant), with the given start and extra fields (e.g.
	 * requested ranges); returns its id.
	 */
	static int requestAppointment(final String start, final String lastName, final String extra) throws Exception {
		final Profile p = profile();
		final String answer = AppDriver.post("sndApptRequest.php", "data", "{\"request_from\":\"client\",\"merch_id\":" + p.merchId
				+ ",\"staff_id\":" + p.staffId + ",\"client_firstname\":\"Bob\",\"client_lastname\":\"" + lastName
				+ "\",\"client_phone\":\"5145550111\",\"dstart\":\"" + start + "\",\"tot_duration\":60,\"price\":40" + extra + "}");
		final Matcher id = Pattern.compile("\"appt_id\":(\\d+)").matcher(answer);
		assertTrue(answer, id.find());
		return Integer.parseInt(id.group(1));
	}

	/** The client cancels the appointment, from the client's side. */
	static void clientCancels(final int appointment) throws Exception {
		AppDriver.post("sndApptUpdate.php", "data", "{\"request_from\":\"client\",\"merch_id\":" + profile().merchId
				+ ",\"appt_id\":" + appointment + ",\"appt_status\":11}");
	}
}
