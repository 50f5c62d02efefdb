package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.NumberPicker;

import com.eldano.merchant.calendar.ScheduleCanvas;
import com.eldano.merchant.calendar.ScheduleFragmentAdapter;
import com.eldano.merchant.staff.ViewSchedule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Work schedule of a staff member (StaffActivity, staff.ViewSchedule): the three modes, own
 * hours added, merged, edited and deleted on the week canvas, saved or discarded.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffScheduleTest {

	@Test
	public void ownHoursAreAddedMergedEditedDeletedAndSaved() throws Exception {
		final StaffActivity staff = openSchedule();
		final ViewSchedule view = (ViewSchedule) staff.findViewById(R.id.view_schedule);
		view.tabSchedule.select();
		AppDriver.idle();
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.calendar_schedule_title_schedule_description)));

		// Hours that start after they end are refused.
		tap(staff, 1, 9);
		turn((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.schedule_start_time_picker).findViewById(R.id.time_picker_hour), 10);
		set();
		assertTrue(ShadowToast.showedToast(staff.getString(R.string.calendar_toast_schedule_cannot_start_after_end)));

		// Monday 9:00-10:00 and 10:00-11:00 touch and become one block.
		tap(staff, 1, 9);
		set();
		tap(staff, 1, 10);
		set();
		tap(staff, 2, 14);
		set();
		tap(staff, 3, 8);
		set();

		// Tuesday's block is edited to end at 4 PM, Wednesday's is deleted.
		tap(staff, 2, 14);
		choose(0);
		turn((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.schedule_end_time_picker).findViewById(R.id.time_picker_hour), 3);
		set();
		tap(staff, 3, 8);
		choose(1);
		final AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(staff.getString(R.string.calendar_dialog_schedule_delete_message, staff.getResources().getStringArray(R.array.schedule_dow)[3]),
				shadowOf(delete).getMessage().toString());
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.screenText(staff).contains(staff.getResources().getQuantityString(R.plurals.common_action_modifs, 6, 6)));

		AppDriver.done(staff);
		assertTrue(ShadowToast.showedToast(staff.getString(R.string.calendar_toast_schedule_changes_being_applied)));
		assertTrue(AppDriver.waitFor(() -> saved().equals("9:00-11:00@1;14:00-16:00@2;"), 10000));
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		assertEquals(1, StaffListTest.stored("Ann").getInt("avail_cal"));
		AppDriver.home(staff);
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.calendar_schedule_title_schedule_using)));
	}

	@Test
	public void modesAreSavedAndDiscardedEditsStayAway() throws Exception {
		final StaffActivity staff = openSchedule();
		final ViewSchedule view = (ViewSchedule) staff.findViewById(R.id.view_schedule);
		view.tabCalendar.select();
		AppDriver.done(staff);
		assertTrue(AppDriver.waitFor(() -> stored() == 2, 10000));
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));

		// Hours added and then cancelled are dropped, also from the page drawn again afterwards.
		view.tabSchedule.select();
		tap(staff, 1, 9);
		set();
		action(staff, R.id.item_cancel_changes);
		assertTrue(ShadowToast.showedToast(staff.getString(R.string.calendar_toast_schedule_changes_discarded)));
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.calendar_schedule_title_calendar_description)));
		view.tabSchedule.select();
		canvas(staff).requestLayout();
		AppDriver.idle();
		tap(staff, 1, 9);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.schedule_start_time_picker) != null);
		ShadowDialog.getLatestDialog().dismiss();

		view.tabBusinessHours.select();
		AppDriver.done(staff);
		assertTrue(AppDriver.waitFor(() -> stored() == 0, 10000));
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		assertEquals("", saved());
		AppDriver.home(staff);
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.calendar_schedule_title_business_using)));
	}

	//############################################################################################
	// Helpers
	//############################################################################################

	/** Signs in and opens the schedule of the signed-in staff member from the staff list. */
	private static StaffActivity openSchedule() throws Exception {
		final StaffActivity staff = StaffListTest.openStaff(StaffListTest.openList(AppDriver.signIn()), "Ann Owner");
		staff.findViewById(R.id.staff_option_schedule).performClick();
		AppDriver.idle();
		return staff;
	}

	/** The canvas of the own-schedule page. */
	private static ScheduleCanvas canvas(final StaffActivity staff) {
		final ViewPager pager = (ViewPager) staff.findViewById(R.id.staff_scheduler_pager);
		return (ScheduleCanvas) ((ScheduleFragmentAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.view_schedule_canvas);
	}

	/** Taps the canvas of the own schedule at the hour of the day (0 Sunday). */
	private static void tap(final StaffActivity staff, final int dow, final int hour) {
		final ScheduleCanvas canvas = canvas(staff);
		final Rect cell = canvas.getViewParams().grid[hour + 1][dow + 1];
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.centerX(), cell.top + 2, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, cell.centerX(), cell.top + 2, 0));
		AppDriver.idle();
	}

	/** Presses Set on the open work-hour picker. */
	private static void set() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/** Taps an item of the open action mode. */
	private static void action(final StaffActivity staff, final int id) {
		staff.getWindow().getDecorView().findViewById(id).performClick();
		AppDriver.idle();
	}

	/** The stored schedule mode (avail_cal) of the signed-in staff member. */
	private static int stored() {
		try {
			return StaffListTest.stored("Ann").getInt("avail_cal");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Picks an item of the open list dialog. */
	private static void choose(final int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppDriver.idle();
	}

	/** Turns a wheel of the picker to the index as a swipe would. */
	private static void turn(final NumberPicker wheel, final int index) {
		ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal", ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
	}

	/** The signed-in staff member's stored own work hours, as "start-end@weekday;" each. */
	private static String saved() {
		try {
			final int staffId = AppDriver.app().getSession().getProfile().staffId;
			final JSONArray hours = AppDriver.postSigned("getStaff.php", "what", "schedules", "staff_id", "" + staffId)
					.getJSONArray("schedules").getJSONObject(1).getJSONArray("workhours");
			final StringBuilder text = new StringBuilder();
			for (int i = 0; i < hours.length(); i++) {
				final JSONObject hour = hours.getJSONObject(i);
				text.append(hour.getString("start_ts")).append('-').append(hour.getString("end_ts")).append('@').append(hour.getInt("weekday")).append(';');
			}
			return text.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
