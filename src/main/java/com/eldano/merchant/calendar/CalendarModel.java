/*
 * Holds the layout and data records that calendar views fill in and draw from. The day, week and
 * month parameter classes keep screen metrics with grids of Rect objects allocated once up front:
 * 25 rows for a day, 25 by 8 for a week, and 6 by 7 cells for a month. Each month cell also
 * carries a status for morning, afternoon and night, merged by TodStatus precedence. Span and its
 * subclasses pair a date range with the appointment, time block, work hour or schedule it came
 * from and a Rect to draw in. SpanParams turns a start and end into fractional hours within one
 * day, which sets the position and height of a block.
 */
package com.eldano.merchant.calendar;

import android.graphics.Rect;

import com.eldano.model.Appointment;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.Schedule;
import com.eldano.model.TimeBlock;
import com.eldano.model.TimeBlockStatus;
import com.eldano.model.WorkHour;
import com.eldano.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class CalendarModel {

	/**
	 * Grid rows stand for hours, and grid[1].height() is taken as the height of one hour, so the
	 * scroll methods return 0 until the caller has set the Rect bounds.
	 */
	public static class DayParams {
		public int screenW = 0;
		public int screenH = 0;
		public int canvasHeight = 0;
		public int canvasWidth = 0;
		public float dip = 0;
		public float dipx = 0;
		public float dipy = 0;
		public Rect[] grid = new Rect[25];

		public DayParams() {
			for (int i = 0; i < grid.length; ++i) {
				grid[i] = new Rect();
			}
		}

		/**
		 * With 60 px rows this returns 8 * 60 = 480.
		 */
		public int getDefaultScrollY() {
			// default to 8AM
			return 8 * grid[1].height();
		}
		
		public int getScrollYForDate(Date date) {
			// scroll to the hour before the given date
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// The hour is clamped at 0, so a date at 09:30 gives h = 8 and a date at 00:15 gives h
			// = 0; with 60 px rows these return 480 and 0.
			int h = Math.max(c.get(Calendar.HOUR_OF_DAY) - 1, 0);
			return h * grid[1].height();
		}
	}

	public static class WeekParams {
		public int screenW = 0;
		public int screenH = 0;
		public int canvasHeight = 0;
		public int canvasWidth = 0;
		public float dip = 0;
		public float dipx = 0;
		public float dipy = 0;
		public Rect[][] grid;

		/**
		 * The default scroll reads grid[0][0], so it assumes every row in the grid has the same
		 * height.
		 */
		public WeekParams() {
			grid = new Rect[25][8];
			for (int i = 0; i < 25; ++i) {
				for (int j = 0; j < 8; ++j) {
					grid[i][j] = new Rect();
				}
			}
		}
		
		public int getDefaultScrollY() {
			// default to 8AM
			return 8 * grid[0][0].height();
		}
	}

	public static class MonthParams {
		/**
		 * The month field is 1-based because it is compared against Calendar.MONTH + 1.
		 */
		public class DayOfMonth {
			public int dom;
			public int month;
			public int year;
			public Date date;
			private Calendar calendar;
			
			public TodStatus am;
			public TodStatus pm;
			public TodStatus night;
			
			/**
			 * The calendar is captured here and not changed afterwards, so isToday and
			 * isCurrentMonth compare against the moment the cell was created, not the moment of
			 * the call.
			 */
			public DayOfMonth() {
				calendar = Calendar.getInstance();
				reset();
			}
			
			public boolean isToday() {
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				int m = calendar.get(Calendar.MONTH) + 1;
				int y = calendar.get(Calendar.YEAR);
				return (this.dom == d && this.month == m && this.year == y);
			}
			
			public boolean isCurrentMonth() {
				int m = calendar.get(Calendar.MONTH) + 1;
				return m == this.month;
			}
			
			/**
			 * Zero for dom, month and year never matches a real date in isToday, and Available is
			 * the lowest status, so any later merge will replace it.
			 */
			public void reset() {
				this.dom = 0;
				this.month = 0;
				this.year = 0;
				this.date = calendar.getTime();
				
				this.am = TodStatus.Available;
				this.pm = TodStatus.Available;
				this.night = TodStatus.Available;
			}
		}
		
		public int screenW = 0;
		public int screenH = 0;
		public int canvasHeight = 0;
		public int canvasWidth = 0;
		public float dip = 0;
		public float dipx = 0;
		public float dipy = 0;
		
		public Rect[][] gridFrame;
		public DayOfMonth[][] gridData;

		/**
		 * Six rows of seven cells are enough to lay out any month as whole weeks.
		 */
		public MonthParams() {
			gridFrame = new Rect[6][7];
			gridData = new DayOfMonth[6][7];
			for (int i = 0; i < 6; ++i) {
				for (int j = 0; j < 7; ++j) {
					gridFrame[i][j] = new Rect();
					gridData[i][j] = new DayOfMonth();
				}
			}
		}
		
		public enum TodStatus {
			Available, // seems precedence is based on the order here
			Unavailable,
			Booked,
			FullBooked,
			Attention,
			Problem;
			
			/**
			 * Enum compareTo follows declaration order, so this returns whichever of the two
			 * statuses is declared later, and on a tie it keeps this one; for example, Booked with
			 * Attention gives Attention, and Attention with Booked also gives Attention.
			 */
			public TodStatus prioritizeTodStatus(TodStatus statusNew) {
				TodStatus statusCurrent = this;
		        TodStatus statusChosen = statusCurrent;
		             
		        if (statusCurrent.compareTo(statusNew) < 0) {
		            if (statusCurrent.compareTo(statusNew) <= 0) {
		                statusChosen = statusNew;
		            }
		            else {
		                statusChosen = statusCurrent;
		            }
		        }
		        
		        return statusChosen;
			}
			
			/**
			 * The appointment status is first mapped to a group and then merged with this status,
			 * so a cell only rises in precedence; statuses with no case stay Available and leave
			 * this unchanged, and a null argument throws NullPointerException at the switch.
			 */
			public TodStatus prioritizeAppointmentStatus(AppointmentStatus statusAppointment) {
		        TodStatus statusChosen = TodStatus.Available;
		        
		        switch (statusAppointment) {
			        case ClientPending:
			        case Deleted:			
			        case Declined:
			        case Warning:
			        case NoShow:
			        case NoShowCustomerConfirmationPending:
			        case Requested:
			        case Rescheduled:
			            statusChosen = TodStatus.Attention;
			            break;
			        case Approved:
			        case OnGoing:
			            statusChosen = TodStatus.Booked;
			            break;
			
			        case Cancelled:
			        case ClientCancelled:
			        case Conflict:
			        case Error:
			            statusChosen = TodStatus.Problem;
			            break;
			
			        case Closed:
			        case NotAvailable:
			            statusChosen = TodStatus.Unavailable;
			            break;
		        }
		        
		        return prioritizeTodStatus(statusChosen);
			}
		}
	}

	public static class Span {
		public enum Type {
			Available,
			Unavailable,
			TimeBlock,
			Appointment,
			TimeOfDay
		}
		
		public enum Status {

		}

		public Type type;
		public DateUtils.DateRange range; 
		public Appointment appointment;
		// ***important*** these could end up being null
		public TimeBlock timeBlock;
		public WorkHour workHour;
		public Schedule schedule;
		public Rect rect;

		public int hod; // hour of day
		public int dow; // day of week
	}

	/**
	 * The span subclasses each add a package-private field: a time block status, a weekday or an
	 * appointment status.
	 */
	public static class TimeBlockSpan extends Span {
		TimeBlockStatus status;
	}

	public static class WorkHourSpan extends Span {
		int weekday;
	}

	public static class AppointmentSpan extends Span {
		AppointmentStatus status;
	}

	public static class SpanParams {

		int hod; // hour of day of the event
		int moh; // minute of hour
		int dow; // day of week of the event

		float normalizedStart;
		float normalizedEnd;

		float duration; // span duration height, in hours

		DateUtils.DateRange dateRange;

		/**
		 * All three arguments are required, because initialize reads each of them through
		 * Calendar.setTime.
		 */
		public SpanParams(DateUtils.DateRange range, Date start, Date end) {
			if (range == null) {
				throw new IllegalArgumentException("Can't provide a null date range to an EventParams.");
			}
			if (start == null) {
				throw new IllegalArgumentException("Can't provide a null start date to an EventParams.");
			}
			if (end == null) {
				throw new IllegalArgumentException("Can't provide a null end date to an EventParams.");
			}

			initialize(range, start, end);
		}

		private void initialize(DateUtils.DateRange range, Date start, Date end) {
			Calendar c = Calendar.getInstance();

			int h, m, startHour;
			int rangeDOY, startDOY;

			dateRange = range;

			// Only day-of-year numbers are compared, so the branch decides whether the span starts
			// on the same calendar day as range.start.
			c.setTime(dateRange.start);
			rangeDOY = c.get(Calendar.DAY_OF_YEAR);

			c.setTime(start);
			startDOY = c.get(Calendar.DAY_OF_YEAR);

			if (rangeDOY == startDOY) {
				c.setTime(start);
				// In this branch hod is the start hour plus one; a start at 09:15 gives hod 10,
				// moh 15 and normalizedStart 9.25.
				hod = c.get(Calendar.HOUR_OF_DAY) + 1;
				dow = c.get(Calendar.DAY_OF_WEEK);
				moh = c.get(Calendar.MINUTE);

				h = c.get(Calendar.HOUR_OF_DAY);
				m = c.get(Calendar.MINUTE);
				startHour = h;
				normalizedStart = h + m / 60f;

				c.setTime(end);
				h = c.get(Calendar.HOUR_OF_DAY);
				m = c.get(Calendar.MINUTE);
				// an end at midnight closes the same day
				if (startHour > 0 && h == 0) {
					// For example, 22:00 to 00:00 gives 24.0 and a duration of 2. A span starting
					// and ending in hour 0 of the same day keeps hour 0 as its end.
					normalizedEnd = 24f + m / 60f;
				}
				else if (c.get(Calendar.DAY_OF_YEAR) != startDOY) {
					// the span runs past this day, so it is drawn to the end of the day
					normalizedEnd = 24f;
				}
				else {
					normalizedEnd = h + (m / 60f);
				}

				duration = normalizedEnd - normalizedStart;
 								
				// force a minimum height for the event block
				duration = Math.max(duration, 0.25f);

			}
			else {

				// The span started on an earlier day, so it is drawn from midnight to its end, and
				// hod is the end hour with no offset; for example, 22:00 the day before to 01:30
				// gives normalizedStart 0, normalizedEnd 1.5, duration 1.5 and hod 1.
				c.setTime(end);
				hod = c.get(Calendar.HOUR_OF_DAY) + 0;
				dow = c.get(Calendar.DAY_OF_WEEK);
				moh = c.get(Calendar.MINUTE);

				normalizedStart = 0;

				c.setTime(end);
				h = c.get(Calendar.HOUR_OF_DAY);
				m = c.get(Calendar.MINUTE);
				// This branch has no midnight case, so an end at exactly 00:00 gives normalizedEnd
				// 0 and the 0.25 minimum.
				normalizedEnd = h + (m / 60f);

				duration = normalizedEnd - normalizedStart;

				// force a minimum height for the event block
				duration = Math.max(duration, 0.25f);
			}
		}
	}

}
