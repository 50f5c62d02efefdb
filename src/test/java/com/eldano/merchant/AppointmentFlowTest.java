/*
 * Books new appointments through the calendar's add action, a long press on the day view or a
 * client picked from a list, and checks both what the backend stores and what the calendar shows
 * afterwards. Another test types bad values one field at a time and taps Done after each to read
 * the error the form sets, which pins down the order in which the form checks its fields. Stored
 * data is read back as the raw JSON text of a getCalendar.php query and matched as a string.
 * storedAppointments and type are package-visible because AppointmentActionsTest reuses them.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldano.merchant.calendar.ScheduleSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * New appointments: from the calendar's add action, the form's checks and their order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppointmentFlowTest {

	/** The signed-in staff's appointments from yesterday to a month ahead, as the backend keeps them. */
	static String storedAppointments(final EldanoApp app) throws Exception {
		// Times are formatted in the local time zone as SQL-style strings; the window runs from
		// one day back to 30 days ahead (30 * 86400000L is computed as a long, so it cannot
		// overflow an int), wide enough for yesterday's and the coming weeks' bookings.
		final SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		final long now = System.currentTimeMillis();
		return CalendarViewsTest.postAs(app, "getCalendar.php", "what", "appointment", "staff_id", String.valueOf(app.getSession().getProfile().staffId),
				"dstart", sql.format(new Date(now - 86400000L)), "dend", sql.format(new Date(now + 30 * 86400000L)));
	}

	/** Types into a field of the form. */
	static void type(final AppointmentActivity form, final int field, final String text) {
		((TextView) form.findViewById(field)).setText(text);
	}

	/** Taps Done and gives the error that the form shows on the field. */
	private static String errorOn(final AppointmentActivity form, final int field) {
		// The error is read right after Done; null means this field passed, for instance when a
		// different field is the one at fault.
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		final CharSequence error = ((TextView) form.findViewById(field)).getError();
		return (error == null) ? null : error.toString();
	}

	@Test
	public void newAppointmentFromTheAddActionIsBooked() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();

		// In two weeks' agenda the new appointment starts that Sunday at this time of day.
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		// Two taps forward move the agenda two weeks ahead, which is where the add action then
		// places the new appointment.
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		CalendarViewsTest.tapMenu(calendar, R.id.item_add_appointment);
		final AppointmentActivity form = AppDriver.launchStarted(AppointmentActivity.class);
		assertEquals(form.getString(R.string.appointment_title_new), form.getSupportActionBar().getTitle());
		type(form, R.id.appointment_edit_client, "Carol King");
		type(form, R.id.appointment_info_mobile, "514 555 0199");
		type(form, R.id.appointment_info_email, "carol@mail.example");
		// The price is typed with a thousands separator; the stored value is the plain 1500 and
		// the agenda shows $1,500.00.
		type(form, R.id.appointment_edit_price, "1,500");
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		// Done sends the booking to the backend and the form finishes only after the answer, so
		// the test waits up to 5 seconds for it.
		AppDriver.waitFor(form::isFinishing, 5000);

		assertEquals(form.getString(R.string.calendar_toast_appointment_insert_success), ShadowToast.getTextOfLatestToast());
		final String stored = storedAppointments(app);
		assertTrue(stored, stored.matches(".*\"client_firstname\":\"Carol\",\"client_lastname\":\"King\".*"));
		// This regex checks the order of the stored fields as well as their values: service
		// Haircut, the status 5 that an approval also stores, and the comma after 1500 so that
		// 15000 would not match.
		assertTrue(stored, stored.matches(".*\"service_name\":\"Haircut\".*\"appt_status\":5.*\"client_firstname\":\"Carol\".*\"price\":1500,.*"));
		// The agenda line under the client's name joins the service and the formatted price with "
		// | ".
		assertTrue(AppDriver.screenText(calendar).contains("Carol King\nHaircut | $1,500.00"));
	}

	@Test
	public void pickedClientWithoutALastNameStaysLinked() throws Exception {
		final CalendarActivity first = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) first.getApplication();
		// Eve is added with an empty last name; addClient returns her client id.
		final int eve = ClientListTest.addClient("\"firstname\":\"Eve\",\"lastname\":\"\",\"email\":\"eve@mail.example\",\"mobile\":\"+15145550177\"");
		ClientListTest.openList(first).findViewById(R.id.item_calendar).performClick();
		// Going through the client list and its calendar button launches a new calendar from the
		// started intent, and the add action is used there.
		final CalendarActivity calendar = (CalendarActivity) AppDriver.follow();
		CalendarViewsTest.tapMenu(calendar, R.id.item_add_appointment);
		final AppointmentActivity form = AppDriver.launchStarted(AppointmentActivity.class);
		form.findViewById(R.id.appointment_choose_client).performClick();
		AppDriver.idle();
		// With no last name the row text is "Eve " with a trailing space: first name, a space,
		// then the empty last name.
		ClientListTest.row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Eve ").performClick();
		AppDriver.idle();
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		AppDriver.waitFor(form::isFinishing, 5000);
		// The comma after the id makes the match exact, so id 12 would not match a stored 123.
		assertTrue(storedAppointments(app), storedAppointments(app).contains("\"client_id\":" + eve + ","));
	}

	@Test
	public void longPressOnAFreeSlotBooksThereOrAtATimePickedOnTheDay() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		CalendarViewsTest.showMode(calendar, CalendarActivity.STATE_DAY);
		final View day = calendar.findViewById(R.id.view_day_canvas);
		// Two pixels below the top of the 16:00 row falls in that hour's first slot; a long press
		// there offers a time block or an appointment.
		CalendarViewsTest.press(day, day.getWidth() / 2, CalendarViewsTest.hourRow(calendar, 16).top + 2);
		assertEquals(Arrays.asList("New time block", "New appointment"), CalendarViewsTest.dialogItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final AppointmentActivity form = AppDriver.launchStarted(AppointmentActivity.class);
		// The new form starts at the pressed hour and lasts one hour.
		assertTrue(AppDriver.screenText(form).contains(" @ 16:00 - 17:00"));

		// The date button shows the day in a dialog; the slot tapped there becomes the start.
		form.findViewById(R.id.appointment_choose_date).performClick();
		final ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
		// The date picker is launched straight from the request's intent, not through
		// AppDriver.delivered.
		final ScheduleSelectionDialog pick = AppDriver.launch(ScheduleSelectionDialog.class, request.intent);
		// The condition never holds, so this runs the main looper for a full second as a fixed
		// pause while the picker loads and lays out.
		AppDriver.waitFor(() -> false, 1000);
		// Two pixels below the center of the 15:00 row falls in that hour's second half, so the
		// start becomes 15:30 and the one-hour length gives 15:30 - 16:30.
		CalendarViewsTest.tap(pick.findViewById(R.id.view_day_canvas), 100, CalendarViewsTest.hourRow(pick, 15).centerY() + 2);
		pick.findViewById(R.id.appointment_schedule_set).performClick();
		assertTrue(pick.isFinishing());
		// The result is handed back by hand, like AppDriver.reply but without parceling the data.
		shadowOf(form).receiveResult(request.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertTrue(AppDriver.screenText(form).contains(" @ 15:30 - 16:30"));

		// Unchecking SMS and e-mail below means the form no longer requires a mobile number or an
		// e-mail address, as the field-order test shows.
		type(form, R.id.appointment_edit_client, "Ivy Moss");
		((CheckBox) form.findViewById(R.id.appointment_info_can_sms)).setChecked(false);
		((CheckBox) form.findViewById(R.id.appointment_info_can_email)).setChecked(false);
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		AppDriver.waitFor(form::isFinishing, 5000);
		assertTrue(storedAppointments(app).contains("\"client_firstname\":\"Ivy\""));
		// nextWeekAt(15) gives a 15:00:00 time, which becomes 15:30:00 to match the picked slot.
		assertTrue(storedAppointments(app).contains("\"start\":\"" + CalendarViewsTest.nextWeekAt(15).replace(":00:00", ":30:00") + "\""));
	}

	@Test
	public void formRefusesBadInputFieldByFieldInItsOrder() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		CalendarViewsTest.tapMenu(calendar, R.id.item_add_appointment);
		final AppointmentActivity form = AppDriver.launchStarted(AppointmentActivity.class);

		// The checks run in a fixed order: price, client name, mobile, phone, e-mail, then the
		// home address fields; each errorOn taps Done and reads only the field expected to fail
		// next.
		type(form, R.id.appointment_edit_price, "");
		assertEquals(form.getString(R.string.appointment_error_price_empty), errorOn(form, R.id.appointment_edit_price));
		type(form, R.id.appointment_edit_price, "12000");
		// Moving focus away formats the price, so 12000 becomes $12,000.00; that is over the
		// maximum, while 10000 passes.
		form.findViewById(R.id.appointment_edit_client).requestFocus();
		assertEquals("$12,000.00", ((TextView) form.findViewById(R.id.appointment_edit_price)).getText().toString());
		assertEquals(form.getString(R.string.appointment_error_price_exceed_max), errorOn(form, R.id.appointment_edit_price));
		type(form, R.id.appointment_edit_price, "10000");
		assertEquals(form.getString(R.string.appointment_error_client_name_empty), errorOn(form, R.id.appointment_edit_client));
		type(form, R.id.appointment_edit_client, "Carol King");
		type(form, R.id.appointment_info_mobile, "555");
		// While SMS is checked, the mobile is both validated and required: "555" is refused as
		// invalid and an empty mobile as missing.
		assertEquals(form.getString(R.string.appointment_error_client_phone_invalid), errorOn(form, R.id.appointment_info_mobile));
		type(form, R.id.appointment_info_mobile, "");
		assertEquals(form.getString(R.string.appointment_error_client_phone_empty), errorOn(form, R.id.appointment_info_mobile));
		((CheckBox) form.findViewById(R.id.appointment_info_can_sms)).setChecked(false);
		// With SMS unchecked the empty mobile no longer blocks, and the other phone field is
		// validated only when it holds text.
		type(form, R.id.appointment_info_phone, "555");
		assertEquals(form.getString(R.string.appointment_error_client_phone_invalid), errorOn(form, R.id.appointment_info_phone));
		type(form, R.id.appointment_info_phone, "");
		type(form, R.id.appointment_info_email, "carol@");
		// The e-mail works the same way: it is validated when typed and required while its box is
		// checked.
		assertEquals(form.getString(R.string.client_error_email_invalid), errorOn(form, R.id.appointment_info_email));
		type(form, R.id.appointment_info_email, "");
		assertEquals(form.getString(R.string.appointment_error_client_email_empty), errorOn(form, R.id.appointment_info_email));
		((CheckBox) form.findViewById(R.id.appointment_info_can_email)).setChecked(false);

		// A home service needs the client's address, city and a valid postal code.
		((Spinner) form.findViewById(R.id.appointment_spinner_locations)).setSelection(0);
		// Selection 0 of the location spinner is the home location, stored as "home" below; the
		// looper runs once so the selection reaches the form before Done.
		AppDriver.waitFor(() -> true, 0);
		assertEquals(form.getString(R.string.client_error_address_empty), errorOn(form, R.id.client_details_text_address));
		type(form, R.id.client_details_text_address, "5 Pine Street");
		assertEquals(form.getString(R.string.client_error_city_empty), errorOn(form, R.id.client_details_text_city));
		type(form, R.id.client_details_text_city, "Laval");
		type(form, R.id.client_details_text_pczip, "H7N55");
		// "H7N55" is refused as a postal code, while "H7N5L2" is accepted below.
		assertEquals(form.getString(R.string.client_error_pc_invalid), errorOn(form, R.id.client_details_text_pczip));
		assertFalse(form.isFinishing());
		// After all these refusals the form is still open and the backend holds nothing for Carol.
		assertFalse(storedAppointments(app).contains("Carol"));

		type(form, R.id.client_details_text_pczip, "H7N5L2");
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		AppDriver.waitFor(form::isFinishing, 5000);
		final String stored = storedAppointments(app);
		// The stored record carries the home location with its address, city and postal code, plus
		// the price 10000 that was within the maximum.
		assertTrue(stored, stored.matches(".*\"client_firstname\":\"Carol\".*\"location\":\"home\",\"address\":\"5 Pine Street\",\"city\":\"Laval\".*\"pczip\":\"H7N5L2\".*\"price\":10000.*"));
	}
}
