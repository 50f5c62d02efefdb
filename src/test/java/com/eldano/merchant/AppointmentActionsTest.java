/*
 * Checks what happens to appointments that already exist, driving the real activities under
 * Robolectric against the backend replacement through AppDriver. Each test opens a calendar (from
 * CalendarViewsTest.openCalendar, or a fresh sign-in), taps an appointment to open its actions
 * dialog, picks an item by its index and answers the Yes/No confirmation that follows. The
 * backend's state is then read back as raw JSON text through
 * AppointmentFlowTest.storedAppointments and searched for fields such as "appt_status". Backend
 * calls finish on background threads, so each step that depends on an answer polls the main looper
 * with AppDriver.waitFor before it asserts.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldano.dal.AppointmentProvider;
import com.eldano.model.Appointment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Existing appointments: the actions dialog of the calendar (approve, edit, duplicate, cancel),
 * the edit form and its review mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppointmentActionsTest {

	/** Shows next week's agenda and taps the row of the named client. */
	private static void tapRow(final CalendarActivity calendar, final String client) {
		// The client may be booked in the agenda's next period rather than the current one; the
		// wait allows up to 5 seconds for that period's load, and its result is not checked.
		if (!AppDriver.screenText(calendar).contains(client)) {
			calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
			AppDriver.waitFor(() -> AppDriver.screenText(calendar).contains(client), 5000);
		}
		// The text must equal a TextView's whole text; the climb then goes up the parents to the
		// first view tagged with an Appointment, which is the view that gets clicked.
		View row = find(calendar.findViewById(R.id.view_agenda_layout), client);
		while (!(row.getTag() instanceof Appointment)) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Runs the main looper's due work once, so the work the click posted has run before the
		// caller reads ShadowAlertDialog.getLatestAlertDialog.
		AppDriver.waitFor(() -> true, 0);
	}

	/**
	 * Unlike AppDriver.find, this search does not check isShown, so a hidden TextView with the
	 * text can also match; the first match in depth-first order wins.
	 */
	private static View find(final View view, final String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Answers the last Yes/No dialog. */
	private static void answer(final int button) {
		// The button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE; the
		// looper then runs once so the click's follow-up work, such as a toast or a backend call,
		// gets started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppDriver.waitFor(() -> true, 0);
	}

	@Test
	public void approveAndCancelAskFirstAndCheckTheState() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		final com.actionbarsherlock.internal.view.menu.MenuBuilder menu = CalendarViewsTest.menu(calendar);
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		CalendarViewsTest.showMode(calendar, CalendarActivity.STATE_DAY);
		final View day = calendar.findViewById(R.id.view_day_canvas);
		final int x = day.getWidth() / 2;
		// The appointment under test sits in the next day's 14:00 row of the day view; taps go to
		// the middle of the canvas at that row's vertical center.
		final int appointment = CalendarViewsTest.hourRow(calendar, 14).centerY();

		// Approve: No keeps it requested, Yes approves it.
		CalendarViewsTest.tap(day, x, appointment);
		// Item 0 of this requested appointment's actions is Approve, which asks for confirmation
		// first; No leaves appt_status at 1 and shows the discard toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(calendar.getString(R.string.appointment_confirmation_approve_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(calendar.getString(R.string.appointment_confirmation_approve_discard), ShadowToast.getTextOfLatestToast());
		assertTrue(AppointmentFlowTest.storedAppointments(app).contains("\"appt_status\":1"));
		CalendarViewsTest.tap(day, x, appointment);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Yes sends the approval to the backend and the toast appears only after its answer, so
		// the test waits up to 5 seconds for it; status 5 is what the backend then stores.
		AppDriver.waitFor(() -> calendar.getString(R.string.appointment_confirmation_approve_done).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(AppointmentFlowTest.storedAppointments(app).contains("\"appt_status\":5"));

		// Approved, it offers no approval; Cancel, once confirmed, cancels it.
		CalendarViewsTest.tap(day, x, CalendarViewsTest.hourRow(calendar, 10).centerY());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		CalendarViewsTest.tap(day, x, appointment);
		// Once approved, the list has no Approve item, so Cancel moves to index 2; the items are
		// compared by label to prove it.
		assertEquals(java.util.Arrays.asList("Edit", "Duplicate", "Cancel the appointment"), CalendarViewsTest.dialogItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(calendar.getString(R.string.appointment_confirmation_cancel_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(() -> calendar.getString(R.string.appointment_confirmation_cancel_done).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// Cancelling stores appt_status 10; the toast wait covers the backend round trip as it did
		// for the approval.
		assertTrue(AppointmentFlowTest.storedAppointments(app).contains("\"appt_status\":10"));

		// Deleting the same appointment again from the menu is refused.
		assertTrue(menu.findItem(R.id.subitem_event_delete).isVisible());
		// The menu was taken before any action; its delete item is still visible after the cancel,
		// and selecting it through onMenuItemSelected is expected to be refused with the
		// already-cancelled toast.
		calendar.onMenuItemSelected(0, menu.findItem(R.id.subitem_event_delete));
		assertEquals(calendar.getString(R.string.appointment_error_cancel_already_cancelled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editSavesAChangeAndSaysWhenNothingChanged() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();

		tapRow(calendar, "Bob Smith");
		// Item 1 opens the edit form here, as the title check below confirms; the form is launched
		// from the intent the calendar started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final AppointmentActivity unchanged = AppDriver.launchStarted(AppointmentActivity.class);
		assertEquals(unchanged.getString(R.string.appointment_title_edit), unchanged.getSupportActionBar().getTitle());
		// Done with no field changed is refused with the no-change toast, and the form still
		// finishes.
		CalendarViewsTest.tapMenu(unchanged, R.id.item_done);
		assertEquals(unchanged.getString(R.string.calendar_toast_appointment_no_change), ShadowToast.getTextOfLatestToast());
		assertTrue(unchanged.isFinishing());

		tapRow(calendar, "Bob Smith");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final AppointmentActivity form = AppDriver.launchStarted(AppointmentActivity.class);
		AppointmentFlowTest.type(form, R.id.appointment_edit_special_request, "Short on the sides");
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		// A real change goes to the backend, so the form finishes only after its answer; the
		// stored record then carries the typed text as cust_request.
		AppDriver.waitFor(form::isFinishing, 5000);
		assertEquals(form.getString(R.string.calendar_toast_appointment_update_success), ShadowToast.getTextOfLatestToast());
		assertTrue(AppointmentFlowTest.storedAppointments(app).contains("\"cust_request\":\"Short on the sides\""));
	}

	@Test
	public void pastAppointmentOpenedByIdIsReadOnly() throws Exception {
		// A fresh sign-in gives a new business; the appointment is booked straight through the
		// backend for yesterday at 10:00 in the local time zone, so it is already past.
		final CalendarActivity calendar = AppDriver.signIn();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		final String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd 10:00:00", java.util.Locale.US).format(new java.util.Date(System.currentTimeMillis() - 86400000L));
		final String booked = CalendarViewsTest.postAs(app, "sndApptRequest.php", "data", "{\"request_from\":\"staff\",\"client_confirmation\":0,"
				+ "\"client_id\":-1,\"service_id\":-1,\"staff_id\":" + app.getSession().getProfile().staffId + ",\"client_firstname\":\"Gus\","
				+ "\"client_lastname\":\"Hall\",\"location\":\"business\",\"dstart\":\"" + yesterday + "\",\"tot_duration\":30,\"price\":0}");

		final Intent open = new Intent(RuntimeEnvironment.getApplication(), AppointmentActivity.class);
		open.putExtra(AppointmentActivity.INTENT_NEW, false);
		// The booking answer is raw JSON and the regex keeps only the digits after "appt_id", e.g.
		// {"result":0,"appt_id":42} gives 42.
		open.putExtra(AppointmentActivity.INTENT_ID, Integer.parseInt(booked.replaceAll(".*\"appt_id\":(\\d+).*", "$1")));
		// The form is opened by id alone, without the calendar; it loads the appointment in the
		// background, so the review title is awaited before the checks.
		final AppointmentActivity review = AppDriver.launch(AppointmentActivity.class, open);
		AppDriver.waitFor(() -> review.getString(R.string.appointment_title_review).equals(review.getSupportActionBar().getTitle()), 5000);
		assertEquals(review.getString(R.string.appointment_title_review), review.getSupportActionBar().getTitle());
		assertTrue(AppDriver.screenText(review).contains("Gus Hall"));
		// Review mode hides Done and disables the client field, so the past appointment cannot be
		// changed from this form.
		assertFalse(CalendarViewsTest.menu(review).findItem(R.id.item_done).isVisible());
		assertFalse(review.findViewById(R.id.appointment_edit_client).isEnabled());
	}

	@Test
	public void duplicateOnATakenSlotIsBookedOnlyWhenTheRulesAreBypassed() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		tapRow(calendar, "Bob Smith");
		// Item 2 duplicates the appointment into a new form prefilled with the same client.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		final AppointmentActivity form = AppDriver.launchStarted(AppointmentActivity.class);
		assertTrue(AppDriver.screenText(form).contains("Bob Smith"));

		// The slot is Bob's own: the backend answers NotAvailable with its reason.
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		final String title = form.getString(R.string.title_popup_bypass_calendar_rules);
		AppDriver.waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5000);
		final AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the bypass question, a blank line, then the backend's reason as
		// translated for BOOK_FAIL_CONFLICT_APPT.
		assertEquals(form.getString(R.string.conf_bypass_calendar_rules) + "\n\n"
				+ AppointmentProvider.translateReasonErrorCode(form, AppointmentProvider.BOOK_FAIL_CONFLICT_APPT), shadowOf(rules).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(form.getString(R.string.calendar_toast_appointment_insert_not_bypassed), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// Splitting on the quoted "Bob" gives one more part than there are occurrences, e.g. one
		// stored booking gives 2 parts and so 1; No must leave the form open and store nothing
		// new.
		assertEquals(1, AppointmentFlowTest.storedAppointments(app).split("\"Bob\"").length - 1);

		// Sent again, with the rules bypassed, it is booked.
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		// getLatestAlertDialog keeps returning the first dialog until the second answer arrives,
		// so the wait is for a different dialog object.
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != rules, 5000);
		answer(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor(form::isFinishing, 5000);
		assertEquals(form.getString(R.string.calendar_toast_appointment_insert_success), ShadowToast.getTextOfLatestToast());
		// Yes resends with the rules bypassed, so a second booking for Bob is stored.
		assertEquals(2, AppointmentFlowTest.storedAppointments(app).split("\"Bob\"").length - 1);
	}
}
