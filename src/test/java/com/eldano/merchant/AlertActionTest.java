/*
 * Tests the actions of alert screens opened from the side menu of a signed-in calendar. Each alert
 * comes from AlertListTest.requestAppointment posting a client-side request, so "Bob" plus the
 * given last name is the text the list shows and open taps. Results are read back through the
 * app's providers (alerts, appointment), which each wait on a callback, rather than from the
 * screens. confirm presses Yes and runs the main looper one task at a time only until the dialog
 * closes, so the tests can check the screen while the backend's answer is still awaited.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.eldano.dal.AlertProvider;
import com.eldano.model.Alert;
import com.eldano.model.AlertStatus;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentStatus;
import com.eldano.utils.FormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Alerts: an alert opened from the list is marked read, and its actions change the
 * alert (putAssistant.php) or its appointment (sndApptUpdate.php), or open the appointment.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertActionTest {

	@Test
	public void openMarksReadAndApproveWaitsThenCloses() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final int appointment = AlertListTest.requestAppointment("2030-01-10 10:00:00", "Approve", "");
		final Activity alert = open(calendar, "Bob Approve");
		assertEquals(AlertActivity.class, alert.getClass());
		assertTrue(AppDriver.screenText(alert).contains(alert.getString(R.string.alert_messsage_client_requested)));
		// Opening the alert is expected to mark it Read at the backend; alertOf reloads the open
		// alerts on each poll until it is.
		assertTrue(AppDriver.waitFor(() -> alertOf(appointment).status == AlertStatus.Read, 20000));
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));

		alert.findViewById(R.id.btn_alert_approve).performClick();
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alert.getString(R.string.alert_confirm_approve), shadowOf(confirm).getMessage().toString());
		// confirm stops right after the dialog closes, before the answer is handled, which is what
		// lets the disabled buttons be seen next.
		confirm(confirm);
		// While the answer is awaited, no second action can be sent.
		assertFalse(alert.findViewById(R.id.btn_alert_approve).isEnabled());
		assertFalse(alert.findViewById(R.id.btn_alert_later).isEnabled());
		assertTrue(AppDriver.waitFor(alert::isFinishing, 20000));
		assertEquals(AppointmentStatus.Approved, appointment(appointment).appointmentStatus);
		// Once approved, the appointment has no open alert left.
		assertNull(alertOf(appointment));
	}

	@Test
	public void laterCancelAndIgnore() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final int later = AlertListTest.requestAppointment("2030-01-10 10:00:00", "Later", "");
		Activity alert = open(calendar, "Bob Later");
		alert.findViewById(R.id.btn_alert_later).performClick();
		// Later disables the other actions as well while its answer is awaited.
		assertFalse(alert.findViewById(R.id.btn_alert_cancel).isEnabled());
		assertTrue(AppDriver.waitFor(alert::isFinishing, 20000));
		// Later keeps the alert open with status Remind, so the list offers it again below.
		assertEquals(AlertStatus.Remind, alertOf(later).status);

		// The reminded alert again: cancelling its appointment asks first.
		alert = open(calendar, "Bob Later");
		alert.findViewById(R.id.btn_alert_cancel).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(AppDriver.waitFor(alert::isFinishing, 20000));
		assertEquals(AppointmentStatus.Cancelled, appointment(later).appointmentStatus);
		assertNull(alertOf(later));

		// An appointment that the client cancelled is not cancelled again: the app refuses.
		final int cancelled = AlertListTest.requestAppointment("2030-01-11 10:00:00", "Ignore", "");
		AlertListTest.clientCancels(cancelled);
		alert = open(calendar, "Bob Ignore");
		assertTrue(AppDriver.screenText(alert).contains(alert.getString(R.string.alert_messsage_client_canceled)));
		alert.findViewById(R.id.btn_alert_cancel).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// The refusal is decided by the app before any request: the toast is read at once and the
		// appointment keeps the client's cancellation.
		assertEquals(alert.getString(R.string.appointment_error_cancel_invalid_state), ShadowToast.getTextOfLatestToast());
		assertEquals(AppointmentStatus.ClientCancelled, appointment(cancelled).appointmentStatus);

		// Its alert is ignored after a confirmation.
		alert = open(calendar, "Bob Ignore");
		alert.findViewById(R.id.btn_alert_ignore).performClick();
		// The negative button only closes the confirmation; the alert stays open for the second
		// try.
		AlertListTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(alert.isFinishing());
		alert.findViewById(R.id.btn_alert_ignore).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(AppDriver.waitFor(alert::isFinishing, 20000));
		assertGone(alert);
	}

	@Test
	public void refusedStatusChangeKeepsTheAlertOpen() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		AlertListTest.requestAppointment("2030-01-10 10:00:00", "Refused", "");
		final Activity shown = open(calendar, "Bob Refused");
		// An alert that the backend does not know refuses the change.
		final Alert unknown = shown.getIntent().getParcelableExtra("alert");
		// A copy of the shown alert with an id the backend has no alert for, launched on its own
		// screen, so the status change is refused.
		unknown.alertId = -1;
		final Activity alert = AppDriver.launch(AlertActivity.class, new Intent(shown, AlertActivity.class).putExtra("alert", unknown));
		alert.findViewById(R.id.btn_alert_later).performClick();
		assertTrue(AppDriver.waitFor(() -> alert.getString(R.string.alert_status_change_failed).equals(ShadowToast.getTextOfLatestToast()), 20000));
		// After the refusal the action is enabled again and the screen stays open for a retry.
		assertTrue(alert.findViewById(R.id.btn_alert_later).isEnabled());
		assertFalse(alert.isFinishing());
	}

	@Test
	public void changeAndCalendarOpenTheAppointment() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final int appointment = AlertListTest.requestAppointment("2030-01-10 10:00:00", "Change", "");
		Activity alert = open(calendar, "Bob Change");
		alert.findViewById(R.id.btn_alert_change).performClick();
		// Change closes the alert at once and starts the editor with the appointment's id, not for
		// a result.
		assertTrue(alert.isFinishing());
		final Intent change = shadowOf(alert).getNextStartedActivity();
		assertEquals(AppointmentActivity.class.getName(), change.getComponent().getClassName());
		assertEquals(appointment, change.getIntExtra("idAppointment", 0));
		final Activity edit = AppDriver.launch(AppointmentActivity.class, change);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(edit).contains("Bob Change"), 20000));

		alert = open(calendar, "Bob Change");
		alert.findViewById(R.id.btn_alert_cal).performClick();
		assertTrue(alert.isFinishing());
		// The calendar button passes the appointment to focus on and its start as the initial
		// date; launched, the calendar shows that day.
		final Intent shown = shadowOf(alert).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(appointment, shown.getIntExtra("focusOnAppointment", 0));
		assertEquals(date("2030-01-10 10:00:00"), shown.getSerializableExtra("initialDate"));
		assertTrue(AppDriver.screenText(AppDriver.launch(CalendarActivity.class, shown)).contains("January 10 2030"));
	}

	@Test
	public void openBookingAndDispatchCreateFromTheChosenRange() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		// Two requested ranges; the test picks the second, so the editor's start must come from
		// the choice and not from the request's start.
		final String ranges = ",\"requested_ranges\":[{\"start\":\"2030-01-12 09:00:00\",\"end\":\"2030-01-12 12:00:00\"},"
				+ "{\"start\":\"2030-01-13 13:00:00\",\"end\":\"2030-01-13 17:00:00\"}]";
		// A booking of a service of the business, with nothing for the editor to change but its start.
		final int service = AppDriver.postSigned("putService.php", "op", "insert", "data",
				"{\"name\":\"Cut\",\"duration\":60,\"price\":40}").getJSONObject("data").getInt("service_id");
		// Reloads the service list and waits for it, so the editor can use the new service.
		AppDriver.app().getDataProvider().getService().getServiceList(true);
		assertTrue(AppDriver.waitFor(() -> !AppDriver.app().getDataProvider().getService().getServices().isEmpty(), 10000));
		final int booking = AlertListTest.requestAppointment("2030-01-12 09:00:00", "Booking", ",\"service_id\":" + service + ranges);
		Activity alert = open(calendar, "Bob Booking");
		assertEquals(AlertOpenBookingActivity.class, alert.getClass());
		final DateFormat time = FormatUtils.getDateFormatShortTime();
		final Date second = date("2030-01-13 13:00:00");
		// The range row reads "start - end" in the app's short time format; tapping it selects
		// that range.
		AppDriver.tapText(alert, time.format(second) + " - " + time.format(date("2030-01-13 17:00:00")));
		alert.findViewById(R.id.btn_alert_create).performClick();
		// leave yields the for-result request, whose initDate is the chosen range's start,
		// 2030-01-13 13:00.
		final ShadowActivity.IntentForResult request = AppDriver.leave(alert);
		Intent create = request.intent;
		assertEquals(AppointmentActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(booking, create.getIntExtra("idAppointment", 0));
		assertEquals(second, create.getSerializableExtra("initDate"));
		// The editor starts at the chosen range; saved there, it books the appointment and closes the alert.
		final Activity edit = AppDriver.enter(request);
		// The editor's heading shows " @ " followed by the chosen start time.
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(edit).contains(" @ " + time.format(second)), 20000));
		AppDriver.tapMenu(edit, R.id.item_done);
		assertTrue(AppDriver.waitFor(edit::isFinishing, 20000));
		assertEquals(second, appointment(booking).start);
		// Delivering the editor's result back to the alert makes the alert finish.
		AppDriver.reply(alert, request, edit);
		assertTrue(alert.isFinishing());

		// The service's appointments are now dispatched to the staff.
		AppDriver.postSigned("putService.php", "op", "update", "data", "{\"service_id\":" + service
				+ ",\"settings_json\":\"{\\\"service_dispatch_appts\\\":{\\\"value\\\":true}}\"}");
		final int dispatch = AlertListTest.requestAppointment("2030-01-12 09:00:00", "Dispatch", ",\"service_id\":" + service + ranges);
		alert = open(calendar, "Bob Dispatch");
		assertEquals(AlertDispatchActivity.class, alert.getClass());
		alert.findViewById(R.id.btn_alert_create).performClick();
		create = shadowOf(alert).getNextStartedActivity();
		assertEquals(dispatch, create.getIntExtra("idAppointment", 0));
		// Here the expected start is the request's own, 2030-01-12 09:00, with no range chosen.
		assertEquals(date("2030-01-12 09:00:00"), create.getSerializableExtra("initDate"));

		// Once the client cancelled, the alert is only acknowledged.
		AlertListTest.clientCancels(dispatch);
		alert = open(calendar, "Bob Dispatch");
		assertTrue(AppDriver.screenText(alert).contains(alert.getString(R.string.alert_messsage_client_canceled)));
		// For a client-cancelled request the only action used is acknowledge, which closes the
		// alert at the backend.
		alert.findViewById(R.id.btn_alert_acknowledge).performClick();
		assertTrue(AppDriver.waitFor(alert::isFinishing, 20000));
		assertGone(alert);
	}

	/**
	 * Parsed with a fixed US pattern in the default time zone, the same wall-clock strings the
	 * requests send.
	 */
	private static Date date(final String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
	}

	/** Opens the alert list from the side menu of the given screen, then the alert of that client. */
	static Activity open(final EldanoActivity from, final String client) {
		from.findViewById(R.id.item_alerts).performClick();
		final Activity list = AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(list).contains(client), 20000));
		AppDriver.tapText(list, client);
		return AppDriver.follow();
	}

	/** Presses Yes and runs the main looper only until the dialog has closed. */
	static void confirm(final AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs one task per pass, so nothing queued after the dialog's closing is run here.
		while (dialog.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Checks that the alert shown by the screen is no longer open. */
	private static void assertGone(final Activity alert) {
		// The alert's id comes from the "alert" extra the screen was started with.
		final int id = ((Alert) alert.getIntent().getParcelableExtra("alert")).alertId;
		assertTrue(alerts().stream().noneMatch(a -> a.alertId == id));
	}

	/** The open alert of the appointment, read back through the app, or null. */
	static Alert alertOf(final int appointment) {
		return alerts().stream().filter(a -> a.appointmentId == appointment).findFirst().orElse(null);
	}

	/** The open alerts, read back through the app. */
	static List<Alert> alerts() {
		// One-element arrays let the callbacks store results, since lambdas may only capture
		// effectively final locals.
		final boolean[] done = new boolean[1];
		final AlertProvider provider = AppDriver.app().getDataProvider().getAlert();
		provider.getAlertList(true, success -> done[0] = true);
		assertTrue(AppDriver.waitFor(() -> done[0], 20000));
		// Returns a new list, so later reloads of the provider do not change what the caller
		// holds.
		return new ArrayList<Alert>(provider.listAlerts);
	}

	/** The stored appointment, read back through the app. */
	static Appointment appointment(final int id) {
		final Appointment[] loaded = new Appointment[1];
		// waitFor polls until the callback has stored the loaded appointment; a load that never
		// answers fails the assertion after 20 s.
		AppDriver.app().getSharedData().loadAppointmentById(id, a -> loaded[0] = a);
		assertTrue(AppDriver.waitFor(() -> loaded[0] != null, 20000));
		return loaded[0];
	}
}
