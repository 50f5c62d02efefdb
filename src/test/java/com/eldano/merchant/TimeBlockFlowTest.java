/*
 * Drives the time block form from the calendar's day view one week ahead and checks each outcome
 * against the backend's calendar for that day. storedBlocks reads the stored blocks, setTime works
 * the form's time pickers and showDay moves the calendar to the day view; all three lean on
 * CalendarViewsTest's helpers for dates, hour rows, taps and menus. The tests cover a block made
 * from the menu and then edited and deleted, a booked block whose start is moved through a picker
 * that survives a recreation, and a long-press block whose end is set before its start and must be
 * refused.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Time blocks: new from the menu or a long press, edited and deleted from a tap on the block.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeBlockFlowTest {

	/** The signed-in staff's time blocks of the day a week from today, as the backend keeps them. */
	private static String storedBlocks(final EldanoApp app) throws Exception {
		// The window runs from hour 0 to hour 23 of that day, so blocks from 12 to 13 or from 11
		// to 13 fall inside it; the raw response text is returned for substring checks.
		return CalendarViewsTest.postAs(app, "getCalendar.php", "what", "calendar", "staff_id", String.valueOf(app.getSession().getProfile().staffId),
				"dstart", CalendarViewsTest.nextWeekAt(0), "dend", CalendarViewsTest.nextWeekAt(23));
	}

	/** Sets the From or To time through its time picker. */
	private static void setTime(final TimeBlockActivity form, final int label, final int hour) {
		// The waits with an always-true condition and no timeout come after each click, so the
		// dialog and then the picked time are in place before the next step.
		form.findViewById(label).performClick();
		AppDriver.waitFor(() -> true, 0);
		final TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes are always 0, so the helper only sets whole hours.
		picker.updateTime(hour, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> true, 0);
	}

	/** Opens the day a week from today in the day view. */
	private static View showDay(final CalendarActivity calendar) {
		// Returns the day canvas so the tests can tap or press on hour rows of that day.
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		CalendarViewsTest.showMode(calendar, CalendarActivity.STATE_DAY);
		return calendar.findViewById(R.id.view_day_canvas);
	}

	@Test
	public void blockIsAddedFromTheMenuThenEditedAndDeleted() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		final View dayView = showDay(calendar);

		// The menu opens a new, empty form, whose title uses the new wording rather than the edit
		// wording.
		CalendarViewsTest.tapMenu(calendar, R.id.subitem_event_add_timeblock);
		final TimeBlockActivity form = AppDriver.launchStarted(TimeBlockActivity.class);
		assertEquals(form.getString(R.string.timeblock_title_new), form.getSupportActionBar().getTitle());
		form.findViewById(R.id.timeblock_label_date).performClick();
		AppDriver.waitFor(() -> true, 0);
		final DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picked date is the day a week ahead, the same day the view shows and storedBlocks
		// reads.
		final Calendar day = CalendarViewsTest.nextWeek(12);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((TextView) form.findViewById(R.id.timeblock_description)).setText("Lunch with a supplier");
		// With Busy chosen, the stored block is expected with status 1, and the picked hours 12
		// and 13 become its start and stop.
		form.findViewById(R.id.timeblock_radio_busy).performClick();
		setTime(form, R.id.timeblock_label_from, 12);
		setTime(form, R.id.timeblock_label_to, 13);
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		// The form finishes as soon as Done is tapped; the backend is read only after the wait for
		// the insert toast.
		assertTrue(form.isFinishing());
		AppDriver.waitFor(() -> form.getString(R.string.calendar_toast_timeblock_insert_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// Passing the stored text as the message prints it when the assertion fails.
		assertTrue(storedBlocks(app), storedBlocks(app).contains("\"description\":\"Lunch with a supplier\",\"status\":1,\"start\":\""
				+ CalendarViewsTest.nextWeekAt(12) + "\",\"stop\":\"" + CalendarViewsTest.nextWeekAt(13) + "\""));

		// The day shows it; a tap on it offers to edit or delete it.
		CalendarViewsTest.tap(dayView, dayView.getWidth() / 2, CalendarViewsTest.hourRow(calendar, 12).centerY());
		// A tap at the centre of the 12 o'clock row hits the block, whose dialog lists Edit at
		// index 0 and Delete at index 1.
		assertEquals(Arrays.asList("Edit", "Delete"), CalendarViewsTest.dialogItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final TimeBlockActivity edit = AppDriver.launchStarted(TimeBlockActivity.class);
		assertEquals(edit.getString(R.string.timeblock_title_edit), edit.getSupportActionBar().getTitle());
		assertEquals("Lunch with a supplier", ((TextView) edit.findViewById(R.id.timeblock_description)).getText().toString());
		((TextView) edit.findViewById(R.id.timeblock_description)).setText("Lunch with two suppliers");
		// Only the description changes; Done sends an update, confirmed by the update toast and by
		// the new text in the backend.
		CalendarViewsTest.tapMenu(edit, R.id.item_done);
		AppDriver.waitFor(() -> edit.getString(R.string.calendar_toast_timeblock_update_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(storedBlocks(app).contains("\"description\":\"Lunch with two suppliers\""));

		CalendarViewsTest.tap(dayView, dayView.getWidth() / 2, CalendarViewsTest.hourRow(calendar, 12).centerY());
		// Index 1 deletes without opening the form; afterwards no stored block of that day
		// contains Lunch.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.waitFor(() -> calendar.getString(R.string.calendar_toast_timeblock_delete_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertFalse(storedBlocks(app).contains("Lunch"));
	}

	@Test
	public void bookedBlockKeepsItsStatusAndItsTimePickerOutlivesATurn() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		// The block is inserted straight into the backend with status 2, and the saved edit must
		// still carry status 2.
		AppDriver.postSigned("putCalendar.php", "what", "calendar", "op", "insert", "data", "{\"description\":\"Booked online\",\"status\":2,"
				+ "\"dstart\":\"" + CalendarViewsTest.nextWeekAt(12) + "\",\"dend\":\"" + CalendarViewsTest.nextWeekAt(13) + "\"}");
		final View dayView = showDay(calendar);
		CalendarViewsTest.tap(dayView, dayView.getWidth() / 2, CalendarViewsTest.hourRow(calendar, 12).centerY());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final TimeBlockActivity form = AppDriver.launchStarted(TimeBlockActivity.class);

		// The From picker, open while the device turns, still sets the start.
		form.findViewById(R.id.timeblock_label_from).performClick();
		AppDriver.waitFor(() -> true, 0);
		// The recreation happens while the From picker is open; the picker fetched after it must
		// still set the start of the recreated form.
		final TimeBlockActivity turned = AppDriver.recreate(form);
		final TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Moving the start to 11:00 leaves the stop at 13:00, so the stored block should run from
		// 11 to 13.
		picker.updateTime(11, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CalendarViewsTest.tapMenu(turned, R.id.item_done);
		AppDriver.waitFor(() -> turned.getString(R.string.calendar_toast_timeblock_update_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(storedBlocks(app), storedBlocks(app).contains("\"description\":\"Booked online\",\"status\":2,\"start\":\""
				+ CalendarViewsTest.nextWeekAt(11) + "\",\"stop\":\"" + CalendarViewsTest.nextWeekAt(13) + "\""));
	}

	@Test
	public void blockFromALongPressThatEndsBeforeItStartsIsRefused() throws Exception {
		final CalendarActivity calendar = CalendarViewsTest.openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		final View day = showDay(calendar);

		// A long press two pixels below the top of the 16 o'clock row offers a new block there;
		// item 0 opens the form filled in from 16:00 to 17:00.
		CalendarViewsTest.press(day, day.getWidth() / 2, CalendarViewsTest.hourRow(calendar, 16).top + 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final TimeBlockActivity form = AppDriver.launchStarted(TimeBlockActivity.class);
		assertTrue(AppDriver.screenText(form).contains(" | 16:00 - 17:00"));
		// The end moves to 15:00, before the 16:00 start, so Done shows the date error, keeps the
		// form open and stores nothing at 16:00.
		setTime(form, R.id.timeblock_label_to, 15);
		CalendarViewsTest.tapMenu(form, R.id.item_done);
		assertEquals(form.getString(R.string.timeblock_error_date), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertFalse(storedBlocks(app).contains("16:00:00"));
	}
}
