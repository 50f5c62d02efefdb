package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.eldano.merchant.R;
import com.eldano.merchant.calendar.CalendarModel.AppointmentSpan;
import com.eldano.merchant.calendar.CalendarModel.Span;
import com.eldano.merchant.calendar.CalendarModel.TimeBlockSpan;
import com.eldano.merchant.calendar.CalendarModel.WeekParams;
import com.eldano.model.Appointment;
import com.eldano.model.Schedule;
import com.eldano.model.TimeBlock;
import com.eldano.model.TimeBlockStatus;
import com.eldano.utils.DateUtils.DateRange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Week view with a 25-row by 8-column grid, as in ScheduleCanvas: row 0 is the header and
 * column 0 the time-of-day strip, columns 1 to 7 are Sunday to Saturday. Unavailable periods,
 * time blocks and appointments are drawn per day column with the DayCanvas state drawables, and
 * taps are reported to the ViewListener as DayCanvas reports them.
 */
public class WeekCanvas extends View implements View.OnClickListener, View.OnLongClickListener {

	private static final int DAYS_IN_WEEK = 7;
	private static final int HOURS_IN_DAY = 24;

	/**
	 * One row more than the hours and one column more than the days, for the header and the
	 * time-of-day strip.
	 */
	private final static int MAX_ROWS = HOURS_IN_DAY + 1;
	private final static int MAX_COLUMNS = DAYS_IN_WEEK + 1;

	// ui
	private int HOUR_HEIGHT = 45; // dp, also the header height
	private int TOD_WIDTH = 25; // dp

	private String[] HOURS;
	private String[] AMPM;

	private CalendarEvents.ViewListener listenerCalendar;
	private CalendarEvents.LayoutListener layoutListener;

	// Visible canvas date range, Sunday 00:00 to Saturday 23:59:59.
	private DateRange weekRange;

	private Span selectorSpan;
	private WeekParams canvasParams;
	private boolean hasSelectorEnabled;
	private boolean hasScheduleEnabled;
	private boolean hasAppointmentEnabled;

	// Components
	private ArrayList<Span> listUnavailable;
	private ArrayList<TimeBlockSpan> listTimeBlock;
	private ArrayList<AppointmentSpan> listAppointment;

	private Drawable bmpTimeFrame;
	private Drawable bmpHodFrame;
	private Drawable bmpSelector;
	private Drawable bmpAvailable;
	private Drawable bmpUnavailable;
	private Drawable bmpBusy;
	private Drawable bmpRequested;
	private Drawable bmpApproved;
	private Drawable bmpOngoing;
	private Drawable bmpClosed;
	private Drawable bmpNoshow;
	private Drawable bmpCancelled;
	private Drawable bmpConflict;

	private Paint paintHod;

	public WeekCanvas(Context context) {
		super(context);
		createLayout(context);
	}

	public WeekCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public WeekCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}

	private void createLayout(Context context) {
		// Without this, View skips onDraw for this canvas.
		setWillNotDraw(false);
		// This is needed for onLongClick to be delivered.
		setLongClickable(true);
		setOnClickListener(this);
		setOnLongClickListener(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		this.canvasParams = new WeekParams();
		this.canvasParams.screenW = metrics.widthPixels;
		this.canvasParams.screenH = metrics.heightPixels;
		this.canvasParams.dip = metrics.density;
		this.canvasParams.dipx = metrics.xdpi;
		this.canvasParams.dipy = metrics.ydpi;

		this.HOUR_HEIGHT *= this.canvasParams.dip;
		this.TOD_WIDTH *= this.canvasParams.dip;

		this.listUnavailable = new ArrayList<Span>();
		this.listTimeBlock = new ArrayList<TimeBlockSpan>();
		this.listAppointment = new ArrayList<AppointmentSpan>();

		this.hasSelectorEnabled = true;
		this.hasScheduleEnabled = true;
		this.hasAppointmentEnabled = true;

		this.selectorSpan = new Span();

		this.HOURS = getResources().getStringArray(R.array.calendar_view_hours_numbers);
		this.AMPM = getResources().getStringArray(R.array.calendar_view_hours_ampm);

		this.paintHod = new Paint();
		this.paintHod.setColor(Color.parseColor("#FF333333"));
		this.paintHod.setTextAlign(Paint.Align.CENTER);
		this.paintHod.setTextSize(10.0f * this.canvasParams.dip);
		this.paintHod.setAntiAlias(true);

		// Grid frames of ScheduleCanvas, calendar items of DayCanvas.
		this.bmpTimeFrame = getResources().getDrawable(R.drawable.calendar_view_week_frame);
		this.bmpHodFrame = getResources().getDrawable(R.drawable.calendar_view_schedule_hours_frame);
		this.bmpSelector = getResources().getDrawable(R.drawable.calendar_event_selector);
		this.bmpAvailable = getResources().getDrawable(R.drawable.calendar_event_state_available);
		this.bmpUnavailable = getResources().getDrawable(R.drawable.calendar_event_state_unavailable);
		this.bmpBusy = getResources().getDrawable(R.drawable.calendar_event_state_busy);
		this.bmpRequested = getResources().getDrawable(R.drawable.calendar_event_state_requested);
		this.bmpApproved = getResources().getDrawable(R.drawable.calendar_event_state_approved);
		this.bmpOngoing = getResources().getDrawable(R.drawable.calendar_event_state_ongoing);
		this.bmpClosed = getResources().getDrawable(R.drawable.calendar_event_state_closed);
		this.bmpNoshow = getResources().getDrawable(R.drawable.calendar_event_state_noshow);
		this.bmpCancelled = getResources().getDrawable(R.drawable.calendar_event_state_cancelled);
		this.bmpConflict = getResources().getDrawable(R.drawable.calendar_event_state_conflict);
	}

	//####################################################################
	//## View
	//####################################################################

	/**
	 * The width is the parent's, the height the header plus 24 hour rows.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(this.canvasParams.screenW, widthMeasureSpec), this.HOUR_HEIGHT * MAX_ROWS);
	}

	/**
	 * The listener runs after every layout pass, as with DayView.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		computeLayout(right - left);

		if (this.layoutListener != null) {
			this.layoutListener.onLayoutChanged(this);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The draw order sets the stacking, as in DayCanvas: schedules below time blocks, below
		// appointments, with the selector on top.
		drawGrid(canvas);

		if (this.hasScheduleEnabled) {
			drawSchedules(canvas);
		}

		drawTimeBlocks(canvas);

		if (this.hasAppointmentEnabled) {
			drawAppointments(canvas);
		}

		if (this.hasSelectorEnabled) {
			this.bmpSelector.draw(canvas);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN and MOVE move the selector to the span under the finger before View's click and
		// long-click detection, which read selectorSpan.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				Span span = getNearestSpan(event.getX(), event.getY());
				if (span != null) {
					this.selectorSpan = span;
					this.bmpSelector.setBounds(span.rect);
					invalidate();
				}
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View clickedView) {
		if (this.selectorSpan == null || this.selectorSpan.type == null || this.listenerCalendar == null)
			return;

		switch (this.selectorSpan.type) {
			case TimeBlock:
				this.listenerCalendar.onTimeBlockClicked(this.selectorSpan.timeBlock);
				break;
			case Appointment:
				this.listenerCalendar.onAppointmentClicked(this.selectorSpan.appointment);
				break;
			default:
				this.listenerCalendar.onCalendarClicked(this.selectorSpan);
				break;
		}
	}

	/**
	 * Returning true consumes the long press, so no click follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (this.selectorSpan == null || this.selectorSpan.type == null || this.listenerCalendar == null)
			return false;

		switch (this.selectorSpan.type) {
			case TimeBlock:
				this.listenerCalendar.onTimeBlockLongClicked(this.selectorSpan.timeBlock);
				break;
			case Appointment:
				this.listenerCalendar.onAppointmentLongClicked(this.selectorSpan.appointment);
				break;
			default:
				this.listenerCalendar.onCalendarLongClicked(this.selectorSpan);
				break;
		}
		return true;
	}

	//####################################################################
	//## Drawing
	//####################################################################

	/**
	 * Frames every cell and writes the hour and am/pm in the time-of-day strip; row i shows
	 * HOURS[i - 1].
	 */
	private void drawGrid(Canvas canvas) {
		for (int i = 0; i < MAX_ROWS; i++) {
			for (int j = 0; j < MAX_COLUMNS; j++) {
				Rect r = this.canvasParams.grid[i][j];
				Drawable frame = (j == 0) ? this.bmpTimeFrame : this.bmpHodFrame;

				frame.setBounds(r);
				frame.draw(canvas);

				if (j == 0 && i > 0) {
					canvas.drawText(this.HOURS[i - 1], r.exactCenterX(), r.exactCenterY(), this.paintHod);
					canvas.drawText(this.AMPM[(i - 1) / 12], r.exactCenterX(), r.exactCenterY() + this.paintHod.getTextSize(), this.paintHod);
				}
			}
		}
	}

	private void drawSchedules(Canvas canvas) {
		for (Span span : this.listUnavailable) {
			this.bmpUnavailable.setBounds(span.rect);
			this.bmpUnavailable.draw(canvas);
		}
	}

	private void drawTimeBlocks(Canvas canvas) {
		for (TimeBlockSpan timeblock : this.listTimeBlock) {
			// Only Free uses the available drawable, and every other status is drawn as busy.
			Drawable bmp = (timeblock.status == TimeBlockStatus.Free) ? this.bmpAvailable : this.bmpBusy;

			bmp.setBounds(timeblock.rect);
			bmp.draw(canvas);
		}
	}

	private void drawAppointments(Canvas canvas) {
		for (AppointmentSpan appointment : this.listAppointment) {
			Drawable bmp = getAppointmentDrawable(appointment);

			// Statuses with no drawable are not drawn, as in DayCanvas.
			if (bmp != null) {
				bmp.setBounds(appointment.rect);
				bmp.draw(canvas);
			}
		}
	}

	/**
	 * The DayCanvas colours: past appointments use the 'Closed' drawable.
	 */
	private Drawable getAppointmentDrawable(AppointmentSpan appointment) {
		if (appointment.appointment.isPast())
			return this.bmpClosed;

		switch (appointment.status) {
			case OnGoing:
				return this.bmpOngoing;
			case Closed:
				return this.bmpClosed;
			case NoShow:
				return this.bmpNoshow;
			case Cancelled:
			case ClientCancelled:
				return this.bmpCancelled;
			case Requested:
			case ClientPending:
			case Rescheduled:
				return this.bmpRequested;
			case Approved:
				return this.bmpApproved;
			case Conflict:
				return this.bmpConflict;
			default:
				return null;
		}
	}

	//####################################################################
	//## Data
	//####################################################################

	/// Clears the current view content.
	public void clear() {
		this.listUnavailable.clear();
		this.listTimeBlock.clear();
		this.listAppointment.clear();

		invalidate();
	}

	/**
	 * Creates the unavailable periods on the current calendar view.
	 * @param list A list of Schedules
	 */
	public void prepareSchedule(ArrayList<Schedule> list) {
		this.listUnavailable.clear();

		for (Schedule schedule : list) {
			for (Rect rect : getMeasuredCalendarSpans(schedule.start, schedule.end)) {
				Span span = new Span();
				span.type = Span.Type.Unavailable;
				span.rect = rect;
				span.schedule = schedule;

				this.listUnavailable.add(span);
			}
		}

		invalidate();
	}

	/**
	 * Creates the time block items on the current calendar view.
	 * @param list A list of Time Blocks
	 */
	public void prepareTimeBlock(ArrayList<TimeBlock> list) {
		this.listTimeBlock.clear();

		for (TimeBlock timeblock : list) {
			for (Rect rect : getMeasuredCalendarSpans(timeblock.start, timeblock.end)) {
				TimeBlockSpan span = new TimeBlockSpan();
				span.type = Span.Type.TimeBlock;
				span.status = timeblock.status;
				span.rect = rect;
				span.timeBlock = timeblock;

				this.listTimeBlock.add(span);
			}
		}

		invalidate();
	}

	/**
	 * Creates the appointment items on the current calendar view. Dismissed appointments (Error,
	 * Deleted, Cancelled, ClientCancelled) are not shown, as in DayCanvas.
	 * @param list A list of Appointments
	 */
	public void prepareAppointment(ArrayList<Appointment> list) {
		this.listAppointment.clear();

		for (Appointment appointment : list) {
			switch (appointment.appointmentStatus) {
				case Error:
				case Deleted:
				case Cancelled:
				case ClientCancelled:
					continue;
				default:
					break;
			}

			for (Rect rect : getMeasuredCalendarSpans(appointment.start, appointment.end)) {
				AppointmentSpan span = new AppointmentSpan();
				span.type = Span.Type.Appointment;
				span.status = appointment.appointmentStatus;
				span.rect = rect;
				span.appointment = appointment;

				this.listAppointment.add(span);
			}
		}

		invalidate();
	}

	//####################################################################
	//## Accessors
	//####################################################################

	/**
	 * Gets the current pixel locations of the grid cells.
	 * @return Location params.
	 */
	public WeekParams getViewParams() {
		return this.canvasParams;
	}

	/**
	 * Sets the current visible date range.
	 * @param range Start date (Sunday 00:00) - End date
	 */
	public void setDateRange(DateRange range) {
		this.weekRange = range;
	}

	public void setCalendarListener(CalendarEvents.ViewListener listener) {
		this.listenerCalendar = listener;
	}

	public void setLayoutListener(CalendarEvents.LayoutListener listener) {
		this.layoutListener = listener;
	}

	public void enableSelector(boolean enable) {
		this.hasSelectorEnabled = enable;
	}

	public void enableSchedule(boolean enable) {
		this.hasScheduleEnabled = enable;
	}

	public void enableAppointment(boolean enable) {
		this.hasAppointmentEnabled = enable;
	}

	/**
	 * Drops the listeners and the content; the view draws an empty grid afterwards.
	 */
	public void destroy() {
		this.weekRange = null;
		this.listenerCalendar = null;
		this.layoutListener = null;

		this.listUnavailable.clear();
		this.listTimeBlock.clear();
		this.listAppointment.clear();
	}

	//####################################################################
	//## Geometry
	//####################################################################

	/**
	 * Every row is HOUR_HEIGHT tall; the seven day columns share the width left after the
	 * time-of-day strip.
	 */
	private void computeLayout(int width) {
		float columnWidth = (width - this.TOD_WIDTH) / (float) DAYS_IN_WEEK;

		this.canvasParams.canvasWidth = width;
		this.canvasParams.canvasHeight = this.HOUR_HEIGHT * MAX_ROWS;

		for (int i = 0; i < MAX_ROWS; i++) {
			for (int j = 0; j < MAX_COLUMNS; j++) {
				Rect r = this.canvasParams.grid[i][j];

				r.left = (j == 0) ? 0 : this.TOD_WIDTH + (int) ((j - 1) * columnWidth);
				r.right = this.TOD_WIDTH + (int) (j * columnWidth);
				r.top = i * this.HOUR_HEIGHT;
				r.bottom = r.top + this.HOUR_HEIGHT;
			}
		}
	}

	/**
	 * Cuts a period at each midnight of the visible week and measures one rect per day column it
	 * covers, so a period outside the week gives none. A piece is at least a quarter hour tall,
	 * as in CalendarModel.SpanParams.
	 */
	private ArrayList<Rect> getMeasuredCalendarSpans(Date start, Date end) {
		ArrayList<Rect> rects = new ArrayList<Rect>();

		if (this.weekRange == null)
			return rects;

		Calendar day = Calendar.getInstance();
		day.setTime(this.weekRange.start);

		for (int j = 1; j < MAX_COLUMNS; j++) {
			Date dayStart = day.getTime();
			day.add(Calendar.DATE, 1);
			Date dayEnd = day.getTime();

			Date from = start.after(dayStart) ? start : dayStart;
			Date to = end.before(dayEnd) ? end : dayEnd;
			if (!from.before(to))
				continue;

			float hourFrom = getHourOfDay(from);
			float hourTo = to.equals(dayEnd) ? HOURS_IN_DAY : getHourOfDay(to);
			hourTo = Math.max(hourTo, hourFrom + 0.25f);

			// Row 1 is midnight.
			Rect cell = this.canvasParams.grid[1][j];
			rects.add(new Rect(cell.left, cell.top + (int) (hourFrom * cell.height()),
					cell.right, cell.top + (int) (hourTo * cell.height())));
		}

		return rects;
	}

	private float getHourOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f;
	}

	/**
	 * Appointments win over time blocks, which win over free cells. A free cell gives a one-hour
	 * span starting at the quarter hour under the finger; the header row and the time-of-day
	 * column give null, so the selector stays where it was.
	 */
	private Span getNearestSpan(float x, float y) {
		int normalizedX = (int) x;
		int normalizedY = (int) y;

		Span span = new Span();

		if (this.hasAppointmentEnabled) {
			for (AppointmentSpan appointment : this.listAppointment) {
				if (appointment.rect.contains(normalizedX, normalizedY)) {
					span.type = Span.Type.Appointment;
					span.rect = new Rect(appointment.rect);
					span.appointment = appointment.appointment;
					return span;
				}
			}
		}

		for (TimeBlockSpan timeblock : this.listTimeBlock) {
			if (timeblock.rect.contains(normalizedX, normalizedY)) {
				span.type = Span.Type.TimeBlock;
				span.rect = new Rect(timeblock.rect);
				span.timeBlock = timeblock.timeBlock;
				return span;
			}
		}

		for (int i = 1; i < MAX_ROWS; i++) {
			for (int j = 1; j < MAX_COLUMNS; j++) {
				Rect r = this.canvasParams.grid[i][j];

				if (r.contains(normalizedX, normalizedY)) {
					int quarter = (normalizedY - r.top) * 4 / r.height();
					int quarterTop = r.top + quarter * r.height() / 4;

					span.type = Span.Type.Available;
					span.rect = new Rect(r.left, quarterTop, r.right, quarterTop + r.height());
					span.hod = i - 1;
					span.dow = j - 1;
					span.range = getHourRangeFromPosition(span.dow, span.hod, quarter * 15);
					return span;
				}
			}
		}

		return null;
	}

	/**
	 * A one-hour range on the given day (0 = Sunday) of the visible week, starting at hod:minute.
	 */
	private DateRange getHourRangeFromPosition(int dow, int hod, int minute) {
		if (this.weekRange == null)
			return null;

		DateRange range = new DateRange();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.weekRange.start);
		calendar.add(Calendar.DATE, dow);
		calendar.set(Calendar.HOUR_OF_DAY, hod);
		calendar.set(Calendar.MINUTE, minute);

		range.start = calendar.getTime();

		calendar.add(Calendar.HOUR, 1);
		range.end = calendar.getTime();

		return range;
	}
}
