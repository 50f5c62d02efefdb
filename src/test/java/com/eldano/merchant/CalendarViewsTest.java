/*
 * Runs the calendar screen against the local stub backend under Robolectric. openCalendar signs in
 * and seeds opening hours, a service, a requested appointment and a busy block through postAs. The
 * tests then switch between the agenda, day, week and month modes, tap the drawn canvases, and
 * read back dialogs, labels and pixels. All date fixtures derive from nextWeek, so seeded events
 * land on the same weekday one week ahead and the assertions can recompute that day. The static
 * helpers for posting, tapping, menus and dialogs are package-visible for the other calendar
 * tests, and they build menus through the Watson panel callbacks as a window would.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Watson;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.merchant.calendar.CalendarModel;
import com.eldano.merchant.calendar.DayCanvas;
import com.eldano.merchant.calendar.DayView;
import com.eldano.merchant.calendar.MonthView;
import com.eldano.merchant.calendar.WeekCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.backend.BackendServer;

/**
 * The calendar's four views, their navigation and staff filter, its feedback and help, and the
 * helpers that the appointment and time block tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarViewsTest {

	/**
	 * Used to compute the text that the current-date label is expected to show; it is built in the
	 * default locale.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("EEE MMMM d yyyy", Locale.getDefault());

	/** POSTs form fields to a script as the signed-in app does (its session token and merchant). */
	static String postAs(final EldanoApp app, final String script, final String... namesAndValues) throws Exception {
		// Every request starts with the merchant id. Pairs follow as name=value, with only the
		// value URL-encoded: for example, ("what", "a b") appends &what=a+b. An odd number of
		// arguments throws on namesAndValues[i + 1].
		final StringBuilder body = new StringBuilder("merch_id=" + app.getSession().getProfile().merchId);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		// BackendServer.start() supplies the stub server's port; the connection sends a POST
		// because output is enabled on it.
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + BackendServer.start().getPort() + "/" + script).openConnection();
		connection.setDoOutput(true);
		// The header carries the signed-in app's session token, so the request runs under the same
		// session the app uses.
		connection.setRequestProperty("Eldano-Session-Token", app.getSession().getToken());
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on an HTTP error status, so a refused request fails
		// the test here instead of returning an error body.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The day a week from today at the given hour. */
	static Calendar nextWeek(final int hour) {
		// Starting from now keeps today's weekday a week ahead. HOUR_OF_DAY takes 0 to 23, and the
		// smaller fields are zeroed so that two calls with the same hour give equal instants.
		final Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 7);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/** The SQL text of the day a week from today at the given hour. */
	static String nextWeekAt(final int hour) {
		// Locale.US keeps the digits ASCII whatever the device locale; hour 14 gives the date
		// followed by 14:00:00.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(nextWeek(hour).getTime());
	}

	/**
	 * Signs in and sets up a business open 9:00 to 17:00 with a service, a requested appointment
	 * of Bob Smith a week from today at 14:00 and a busy block at 10:00 that day; the side menu is
	 * closed and the app's service and client lists are reloaded.
	 */
	static CalendarActivity openCalendar() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		final int staffId = app.getSession().getProfile().staffId;
		final StringBuilder hours = new StringBuilder();
		// Builds one entry for each weekday 0 to 6, comma-separated after the first, all open
		// 09:00 to 17:00, so the seeded day is open whichever weekday it falls on.
		for (int day = 0; day < 7; day++) {
			hours.append(day == 0 ? "" : ",").append("{\"weekday\":" + day + ",\"start_ts\":\"09:00\",\"end_ts\":\"17:00\"}");
		}
		postAs(app, "putMerchant.php", "what", "schedule", "op", "update", "data", "{\"workhours\":[" + hours + "]}");
		final String service = postAs(app, "putService.php", "what", "service", "op", "insert",
				"data", "{\"name\":\"Haircut\",\"duration\":60,\"price\":25}");
		// The service id is cut from the insert's JSON answer by a regex. If the answer holds no
		// service_id, or it spans lines the dot cannot cross, replaceAll returns the whole answer
		// unchanged and this request gets invalid JSON.
		postAs(app, "sndApptRequest.php", "data", "{\"request_from\":\"staff\",\"client_confirmation\":1,\"client_id\":-1,"
				+ "\"service_id\":" + service.replaceAll(".*\"service_id\":(\\d+).*", "$1") + ",\"staff_id\":" + staffId
				+ ",\"client_firstname\":\"Bob\",\"client_lastname\":\"Smith\",\"client_email\":\"bob@mail.example\","
				+ "\"location\":\"business\",\"dstart\":\"" + nextWeekAt(14) + "\",\"tot_duration\":60,\"price\":25}");
		// The block runs from 10:00 to 11:00 on the appointment's day. Its description is too long
		// for the day view, which the ellipsis check below relies on.
		postAs(app, "putCalendar.php", "op", "insert", "what", "calendar", "data", "{\"description\":\"Inventory of the whole shop and the back room\","
				+ "\"staff_id\":\"" + staffId + "\",\"dstart\":\"" + nextWeekAt(10) + "\",\"dend\":\"" + nextWeekAt(11) + "\",\"status\":1}");
		// Closes the side menu so that touches and menu items reach the calendar content.
		calendar.getSlidingMenu().showContent();
		app.getDataProvider().getService().getServiceList(true);
		app.getDataProvider().getClient().getClientList(true);
		// Waiting for a non-empty service list makes sure the seeded service is loaded before a
		// test taps an appointment.
		AppDriver.waitFor(() -> !app.getDataProvider().getService().getServices().isEmpty(), 5000);
		return calendar;
	}

	/** Touches a view at a point and lifts the finger, as a tap does. */
	static void tap(final View view, final float x, final float y) {
		final long now = SystemClock.uptimeMillis();
		// Sends down and up at the same point 50 ms apart, well short of a long press, so the view
		// handles a tap rather than a drag or a hold.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.waitFor(() -> true, 0);
	}

	/** Touches a view at a point and holds the finger there until the long press fires. */
	static void press(final View view, final float x, final float y) {
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// performLongClick fires the long press directly; the CANCEL then ends the gesture without
		// an up, so no ordinary click follows it.
		view.performLongClick();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_CANCEL, x, y, 0));
		AppDriver.waitFor(() -> true, 0);
	}

	/** Shows the given view mode as the action bar's list does, and waits for its layout and data. */
	static void showMode(final CalendarActivity calendar, final int mode) {
		calendar.getSupportActionBar().setSelectedNavigationItem(mode);
		// The mode indexes this array, so it must be 0 to 3 in agenda, day, week, month order; the
		// wait needs that mode's view present and laid out with a width.
		final int content = new int[] { R.id.view_agenda_layout, R.id.view_day_canvas, R.id.view_week_canvas, R.id.view_month_canvas }[mode];
		AppDriver.waitFor(() -> calendar.findViewById(content) != null && calendar.findViewById(content).getWidth() > 0, 5000);
		// A condition that never holds keeps the wait going for the full 500 ms, which gives the
		// mode's data time to load and draw.
		AppDriver.waitFor(() -> false, 500);
	}

	/** The row of an hour of the day view (its canvas coordinates). */
	static Rect hourRow(final Activity activity, final int hour) {
		// The grid is offset by one, so hour 14 reads grid[15]; the Rect is in the canvas's
		// coordinates, which suits tap() and getPixel on that canvas.
		return ((DayView) activity.findViewById(R.id.view_day_data)).getViewParams().grid[hour + 1];
	}

	/** Creates the screen's options menu as its window does (ActionBarSherlock's own menu). */
	static MenuBuilder menu(final Activity activity) {
		// Each call builds a fresh menu by running create and then prepare, so item visibility
		// reflects the screen's current state; feature id 0 is the options panel.
		final MenuBuilder menu = new MenuBuilder(activity);
		((Watson) activity).onCreatePanelMenu(0, menu);
		((Watson) activity).onPreparePanel(0, null, menu);
		return menu;
	}

	/** Taps a shown item of the screen's options menu. */
	static void tapMenu(final Activity activity, final int id) {
		final MenuItem item = menu(activity).findItem(id);
		// A hidden item fails the test instead of being selected, because a user could not tap it.
		assertTrue("menu item shown", item.isVisible());
		((Watson) activity).onMenuItemSelected(0, item);
		AppDriver.waitFor(() -> true, 0);
	}

	/** The items of the last list dialog shown. */
	static List<CharSequence> dialogItems() {
		// Reads the items of the newest AlertDialog through its Robolectric shadow, as a List so
		// they compare directly with the expected actions.
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	private static String label(final CalendarActivity calendar) {
		return ((TextView) calendar.findViewById(R.id.calendar_nav_label_current_date)).getText().toString();
	}

	@Test
	public void viewsShowTheWeeksAppointmentsBlocksAndHours() throws Exception {
		final CalendarActivity calendar = openCalendar();
		final Date day = nextWeek(14).getTime();

		// Agenda: the next week lists the appointment.
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		AppDriver.waitFor(() -> AppDriver.screenText(calendar).contains("Bob Smith"), 5000);
		// Expects one block of screen text holding start, end, duration, client, service and
		// price, in that order.
		assertTrue(AppDriver.screenText(calendar).contains("14:00\n15:00\n60 mins\nBob Smith\nHaircut | $25.00"));
		// With only the signed-in staff member there is no one to filter by, so the item is
		// hidden.
		assertFalse("no staff filter for a lone staff", menu(calendar).findItem(R.id.subitem_filter_personnel).isVisible());

		// Day: the day a week from today, with the appointment, the block and the closed hours.
		showMode(calendar, CalendarActivity.STATE_DAY);
		// Day mode opens on the day the agenda step reached, which holds the appointment a week
		// from today.
		assertEquals(DAY.format(day), label(calendar));
		final DayCanvas dayCanvas = (DayCanvas) calendar.findViewById(R.id.view_day_canvas);
		final List<String> texts = new ArrayList<String>();
		final Bitmap drawn = Bitmap.createBitmap(dayCanvas.getWidth(), dayCanvas.getHeight(), Bitmap.Config.ARGB_8888);
		// Texts are recorded instead of drawn, while all other drawing still lands in the bitmap
		// used for the pixel checks below.
		dayCanvas.draw(new Canvas(drawn) {
			@Override
			public void drawText(final String text, final float x, final float y, final Paint paint) {
				texts.add(text);
			}
		});
		assertTrue(texts.toString(), texts.contains("Bob Smith") && texts.contains("Busy"));
		// The block's long description is cut to fit and ends with an ellipsis (U+2026).
		assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Inventory of") && text.endsWith("\u2026")));
		// One column near the right edge is sampled, with each row sampled at its vertical centre.
		final int x = dayCanvas.getWidth() - 5;
		// The 14:00 requested appointment and the 10:00 busy block each paint their state colour.
		// Open, free 12:00 stays transparent (0), and 8:00, before the 9:00 opening, is painted.
		assertEquals(colour(calendar, R.drawable.calendar_event_state_requested), drawn.getPixel(x, hourRow(calendar, 14).centerY()));
		assertEquals(colour(calendar, R.drawable.calendar_event_state_busy), drawn.getPixel(x, hourRow(calendar, 10).centerY()));
		assertEquals(0, drawn.getPixel(x, hourRow(calendar, 12).centerY()));
		assertNotEquals(0, drawn.getPixel(x, hourRow(calendar, 8).centerY()));
		tap(dayCanvas, x, hourRow(calendar, 14).centerY());
		// The appointment offers its four actions and the block only two; each dialog is dismissed
		// before the next tap.
		assertEquals(Arrays.asList("Approve", "Edit", "Duplicate", "Cancel the appointment"), dialogItems());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap(dayCanvas, x, hourRow(calendar, 10).centerY());
		assertEquals(Arrays.asList("Edit", "Delete"), dialogItems());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Week: the day's column holds the appointment; its day number opens that day.
		showMode(calendar, CalendarActivity.STATE_WEEK);
		final WeekCanvas weekCanvas = (WeekCanvas) calendar.findViewById(R.id.view_week_canvas);
		// Row 15 is used for the 14:00 appointment, the same hour + 1 offset that hourRow uses;
		// the column index is Calendar's DAY_OF_WEEK, 1 for Sunday through 7 for Saturday.
		final Rect cell = weekCanvas.getViewParams().grid[15][nextWeek(14).get(Calendar.DAY_OF_WEEK)];
		tap(weekCanvas, cell.centerX(), cell.centerY());
		assertEquals(Arrays.asList("Approve", "Edit", "Duplicate", "Cancel the appointment"), dialogItems());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		final int[] dayNumbers = { R.id.calendar_label_dow_sunday_num, R.id.calendar_label_dow_monday_num, R.id.calendar_label_dow_tuesday_num,
				R.id.calendar_label_dow_wednesday_num, R.id.calendar_label_dow_thursday_num, R.id.calendar_label_dow_friday_num, R.id.calendar_label_dow_saturday_num };
		// The day-number ids run Sunday to Saturday, so DAY_OF_WEEK minus one picks the label; a
		// Wednesday (4), for example, picks index 3.
		calendar.findViewById(dayNumbers[nextWeek(14).get(Calendar.DAY_OF_WEEK) - 1]).performClick();
		AppDriver.waitFor(() -> false, 500);
		assertEquals(CalendarActivity.STATE_DAY, calendar.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(DAY.format(day), label(calendar));

		// The date picker and the arrows move the day.
		calendar.findViewById(R.id.calendar_nav_label_current_date).performClick();
		// Tapping the date label opens a DatePickerDialog; updateDate sets the following day and
		// the positive button applies it.
		final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		final Calendar after = nextWeek(14);
		after.add(Calendar.DATE, 1);
		picker.updateDate(after.get(Calendar.YEAR), after.get(Calendar.MONTH), after.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> true, 0);
		assertEquals(DAY.format(after.getTime()), label(calendar));
		// In day mode the previous arrow steps back exactly one day.
		calendar.findViewById(R.id.calendar_nav_button_previous_date).performClick();
		assertEquals(DAY.format(day), label(calendar));

		// Month: tapping the day opens it in the day view; Back returns to the month.
		showMode(calendar, CalendarActivity.STATE_MONTH);
		final MonthView monthView = (MonthView) calendar.findViewById(R.id.view_month_data);
		// Counts whole days from the grid's first cell to the appointment, at 86,400,000 ms each,
		// and integer division drops any part day (16 days and 14 hours gives 16). Row is index /
		// 7 and column is index % 7, so index 16 is row 2, column 2.
		final int index = (int) ((day.getTime() - monthView.getViewParams().gridData[0][0].date.getTime()) / 86400000L);
		final Rect dayCell = monthView.getViewParams().gridFrame[index / 7][index % 7];
		tap(calendar.findViewById(R.id.view_month_canvas), dayCell.centerX(), dayCell.centerY());
		AppDriver.waitFor(() -> false, 500);
		assertEquals(CalendarActivity.STATE_DAY, calendar.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(DAY.format(day), label(calendar));
		// Back after opening a day from the month returns to the month rather than leaving the
		// screen.
		calendar.onBackPressed();
		AppDriver.waitFor(() -> false, 500);
		assertEquals(CalendarActivity.STATE_MONTH, calendar.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void staffFilterShowsTheChosenStaffUntilClosed() throws Exception {
		final CalendarActivity calendar = openCalendar();
		final EldanoApp app = (EldanoApp) calendar.getApplication();
		// Adds a second staff member, cuts its id from the answer, and seeds an unconfirmed 11:00
		// appointment for it in the same week.
		final String staff = postAs(app, "putStaff.php", "what", "staff", "op", "insert",
				"data", "{\"firstname\":\"Eve\",\"lastname\":\"Stone\",\"position\":\"Stylist\",\"email\":\"eve@shop.example\"}");
		postAs(app, "sndApptRequest.php", "data", "{\"request_from\":\"staff\",\"client_confirmation\":0,\"client_id\":-1,\"service_id\":-1,"
				+ "\"staff_id\":" + staff.replaceAll(".*\"staff_id\":(\\d+).*", "$1") + ",\"client_firstname\":\"Dana\",\"client_lastname\":\"Lee\","
				+ "\"location\":\"business\",\"dstart\":\"" + nextWeekAt(11) + "\",\"tot_duration\":30,\"price\":0}");
		app.getDataProvider().getStaff().getStaffList(true);
		// The filter item appears only once the list holds both staff members.
		AppDriver.waitFor(() -> app.getDataProvider().getStaff().listStaff.size() == 2, 5000);
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		AppDriver.waitFor(() -> AppDriver.screenText(calendar).contains("Bob Smith"), 5000);

		// The filter lists the other staff; choosing Eve shows her week and her name.
		final MenuItem filter = menu(calendar).findItem(R.id.subitem_filter_personnel);
		assertTrue(filter.isVisible());
		// The sub-menu lists only the other staff, so the added member is item 0.
		assertEquals("Eve Stone", filter.getSubMenu().getItem(0).getTitle().toString());
		calendar.onMenuItemSelected(0, filter.getSubMenu().getItem(0));
		AppDriver.waitFor(() -> AppDriver.screenText(calendar).contains("Dana Lee"), 5000);
		assertTrue(AppDriver.screenText(calendar).contains("Eve Stone\nStylist"));
		// Filtered to the other staff member, the agenda no longer lists the first staff member's
		// appointment.
		assertFalse(AppDriver.screenText(calendar).contains("Bob Smith"));

		// An item one past the staff list is no staff: the filter stays on Eve.
		calendar.onMenuItemSelected(0, filter.getSubMenu().add(0, 1, 0, "Nobody"));
		assertTrue(AppDriver.screenText(calendar).contains("Eve Stone\nStylist"));

		// Closing the filter returns to the signed-in staff.
		calendar.findViewById(R.id.calendar_staff_close_filter).performClick();
		AppDriver.waitFor(() -> AppDriver.screenText(calendar).contains("Bob Smith"), 5000);
		assertFalse(AppDriver.screenText(calendar).contains("Eve Stone"));
	}

	@Test
	public void monthMarksNoCellForTheDaysOfAnEarlierAnswer() throws Exception {
		final CalendarActivity calendar = openCalendar();
		showMode(calendar, CalendarActivity.STATE_MONTH);

		// Two quick taps: the first month's answer comes while the grid shows the second month.
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		calendar.findViewById(R.id.calendar_nav_button_next_date).performClick();
		// Long enough for both answers; the grid must then hold only the second month's marks.
		AppDriver.waitFor(() -> false, 1500);

		final CalendarModel.MonthParams.DayOfMonth[][] grid = ((MonthView) calendar.findViewById(R.id.view_month_data)).getViewParams().gridData;
		// Cells are gridData[row][column]; a mark from the first month's answer would change these
		// statuses.
		assertEquals(CalendarModel.MonthParams.TodStatus.Unavailable, grid[2][3].am);
		assertEquals(CalendarModel.MonthParams.TodStatus.Available, grid[5][6].am);
		assertEquals(CalendarModel.MonthParams.TodStatus.Available, grid[5][6].night);
	}

	@Test
	public void agendaOpensWhileTheStaffListIsStillLoading() throws Exception {
		final EldanoApp app = (EldanoApp) AppDriver.signIn().getApplication();
		// With the staff cache cleared, the calendar opens while the staff list is fetched again.
		app.getDataProvider().getStaff().clearCache();
		final CalendarActivity calendar = AppDriver.launch(CalendarActivity.class, new android.content.Intent(app, CalendarActivity.class));
		// Waits up to 10 s for AppDriver's answered condition; the agenda must then be shown
		// rather than held back by the missing staff list.
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		assertTrue(calendar.findViewById(R.id.view_agenda_data).isShown());
	}

	@Test
	public void feedbackIsSentAndHelpOpensOnTheCalendar() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		calendar.getSlidingMenu().showContent();

		tapMenu(calendar, R.id.subitem_options_feedback);
		final android.app.Dialog feedback = ShadowDialog.getLatestDialog();
		((TextView) feedback.findViewById(R.id.feedback_text_details)).setText("The week view is handy.");
		// Success shows only as a toast, so the wait polls the latest toast's text.
		feedback.findViewById(R.id.feedback_button_send).performClick();
		AppDriver.waitFor(() -> calendar.getString(R.string.feedback_toast_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(calendar.getString(R.string.feedback_toast_success), ShadowToast.getTextOfLatestToast());

		tapMenu(calendar, R.id.subitem_options_help);
		// The help item starts HelpActivity, and launchStarted brings up the activity that the
		// calendar started.
		final HelpActivity help = AppDriver.launchStarted(HelpActivity.class);
		final android.webkit.WebView topic = (android.webkit.WebView) help.findViewById(R.id.web_content);
		// The last URL loaded into the web view must name the calendar's help page; the assertion
		// message shows the URL on failure.
		assertTrue(shadowOf(topic).getLastLoadedUrl(), shadowOf(topic).getLastLoadedUrl().endsWith("help_cal.htm"));
	}

	private static int colour(final Activity activity, final int drawable) {
		// Renders the state drawable into an 8 x 8 bitmap and samples its centre (4, 4), giving
		// the colour the day canvas is expected to paint for that state.
		final Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		final android.graphics.drawable.Drawable d = activity.getResources().getDrawable(drawable);
		d.setBounds(0, 0, 8, 8);
		d.draw(new Canvas(bitmap));
		return bitmap.getPixel(4, 4);
	}
}
