package com.eldano.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class DateUtils {

	/**
	 * A Parcelable class that can store a date range (start + end).
	 */
	public static class DateRange implements android.os.Parcelable {

		public Date start;
		public Date end;

		public DateRange() {
			start = new Date();
			end = new Date();
		}

		/**
		 * Constructs a DateRange from a JSON object which contains keys for start and end dates.
		 * @param jsonRange the JSON object to parse as a DateRange.
		 * @throws JSONException if there's an error parsing the JSON object.
		 */
		public DateRange(JSONObjectEx jsonRange) throws JSONException {
			// Both dates come from JSONObjectEx.getDate, so their parsing rules apply to these
			// keys.
			this.start = jsonRange.getDate("start");
			this.end = jsonRange.getDate("end");
		}

		// Implementation of Parcelable interface	
		public DateRange(Parcel in) {
			// The default constructor runs first, but readFromParcel then replaces both dates.
			this();
			readFromParcel(in);
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			// The write order (start, then end) must match the read order in readFromParcel. Both
			// dates must be non-null here.
			dest.writeLong(start.getTime());
			dest.writeLong(end.getTime());
		}

		private void readFromParcel(Parcel in) {
			this.start = new Date(in.readLong());
			this.end = new Date(in.readLong());
		}

		public static final Parcelable.Creator<DateRange> CREATOR = new Parcelable.Creator<DateRange>() {
			public DateRange createFromParcel(Parcel in) {
				return new DateRange(in);
			}

			public DateRange[] newArray(int size) {
				return new DateRange[size];
			}
		};
	}

	/**
	 * Retrieves the one hour date range starting at the specified date time's minute.
	 * @param date the date time to evaluate and round into a range.
	 * @return the interval of [12:05:00.000 PM - 1:05:00.000 PM) for the date 9/15/2012 12:05:18 PM.
	 */
	public static DateRange getHourRange(Date date) {
		DateRange range = new DateRange();

		Calendar cal = Calendar.getInstance(FormatUtils.getDisplayLocale());
		cal.setTime(date);

		// Only seconds and milliseconds are cleared, so the range starts at the input's minute.
		// For example, 12:05:18 gives [12:05, 13:05).
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		range.start = cal.getTime();

		cal.add(Calendar.HOUR_OF_DAY, 1);
		range.end = cal.getTime();

		return range;
	}

	/**
	 * Retrieves the date time (in minute multiple intervals) rounded up from the specified date time.
	 * @param date the date time to evaluate.
	 * @param minuteMultiple the number of minutes to align the result with.
	 * @return the specified date rounded up to a multiple of the specified minutes. 9:04 AM rounded up to the nearest 5 minutes is 9:05 AM.
	 */
	public static Date getTimeRoundedUpToMinuteMultiple(Date date, int minuteMultiple) {
		Calendar cal = Calendar.getInstance(FormatUtils.getDisplayLocale());
		cal.setTime(date);

		int minute = cal.get(Calendar.MINUTE);
		// The outer modulo keeps exact multiples unchanged. With multiple 5, minute 4 adds (5-4)%5
		// = 1 and minute 5 adds (5-0)%5 = 0. A multiple of 0 throws ArithmeticException.
		int minutesToAdd = (minuteMultiple - (minute % minuteMultiple)) % minuteMultiple;

		cal.add(Calendar.MINUTE, minutesToAdd);
		// Seconds are cleared after the minutes are added, so 9:05:40 with multiple 5 gives
		// 9:05:00.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * Retrieves the date range of whole hours enclosing the current hour (12:00 PM - 1:00 PM).
	 * @param date the date time to evaluate and round into a range.
	 * @return the interval of [12:00:00.000 PM - 1:00:00.000 PM) for the date 9/15/2012 12:05:18 PM.
	 */
	public static DateRange getRoundedHourRange(Date date) {
		DateRange range = new DateRange();

		Calendar cal = Calendar.getInstance(FormatUtils.getDisplayLocale());
		cal.setTime(date);

		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		range.start = cal.getTime();

		cal.add(Calendar.HOUR_OF_DAY, 1);
		range.end = cal.getTime();

		return range;
	}

	/**
	 * Retrieves the date range containing the specified date's day (12:00 AM - 11:59 PM).
	 * @param date the date time to evaluate and round into a range.
	 * @return the interval of [12:00:00.000 AM - 11:59:59.000 PM] for the date 9/15/2012 12:05:18 PM.
	 */
	public static DateRange getDayRange(Date date) {
		DateRange range = new DateRange();

		Calendar cal = Calendar.getInstance(FormatUtils.getDisplayLocale());
		cal.setTime(date);

		// Set the time to the beginning of the day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		range.start = cal.getTime();

		cal.add(Calendar.DAY_OF_YEAR, 1);
		// Going to the next midnight and back one second makes the end inclusive (23:59:59.000).
		// The hour ranges instead end exactly at the next hour.
		cal.add(Calendar.SECOND, -1);
		range.end = cal.getTime();

		return range;
	}

	/**
	 * Retrieves the date range containing the specified date's week (Sunday - Saturday) with the time set at 12:00 AM - 11:59 PM.
	 * @param date the date time to evaluate and round into a range.
	 * @return the interval of [12:00:00.000 AM Sunday - 11:59:59.000 PM Saturday] for the date 9/15/2012 12:05:18 PM.
	 */
	public static DateRange getWeekRange(Date date) {
		DateRange range = new DateRange();

		Calendar cal = Calendar.getInstance(FormatUtils.getDisplayLocale());
		cal.setTime(date);

		// Default to Sunday to Saturday ranges.
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so this steps back to Sunday. For
		// 9/15/2012 (a Saturday, 7), it adds -6 and lands on 9/9.
		cal.add(Calendar.DAY_OF_YEAR, 1 - dow);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		range.start = cal.getTime();

		// Seven days minus one second ends the range at Saturday 23:59:59.
		cal.add(Calendar.DAY_OF_YEAR, 7);
		cal.add(Calendar.SECOND, -1);
		range.end = cal.getTime();

		return range;
	}

	/**
	 * Retrieves the date range containing the specified date's month, with the time set at 12:00 AM to 11:59 PM.
	 * @param date the date time to evaluate and round into a range.
	 * @return the interval of [9/1/2012 12:00:00.000 AM - 9/30/2012 11:59:59.000 PM] for the date 9/15/2012 12:05:18 PM.
	 */
	public static DateRange getMonthRange(Date date) {
		DateRange range = new DateRange();

		Calendar cal = Calendar.getInstance(FormatUtils.getDisplayLocale());
		cal.setTime(date);

		// The day is set to 1 before adding a month, so the end never clamps to a shorter month's
		// last day.
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		range.start = cal.getTime();

		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.SECOND, -1);

		range.end = cal.getTime();

		return range;
	}

	/**
	 * Rounds the specified date time to the nearest minute interval.
	 * @param d the date time to round.
	 * @param minuteInterval the desired minutes interval (e.g. > 0 and < 24*60).
	 * @return the rounded date time, or null if the specified date time is null.
	 */
	public static Date getNearestMinutesInterval(Date d, int minuteInterval) {
		Date result = null;

		if (d == null) {
			result = null;
		}
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			roundToNearestMinuteInterveral(cal, minuteInterval);
			result = cal.getTime();
		}

		return result;
	}

	/**
	 * Rounds the calendar's time to the nearest minute interval.
	 * @param cal the Calendar to modify.
	 * @param minuteInterval the desired minutes interval (e.g. > 0 and < 24*60).
	 */
	public static void roundToNearestMinuteInterveral(Calendar cal, int minuteInterval) {
		// Minute-increment rounding: round up to the next n minutes if at or past half way of n.
		int seconds = cal.get(Calendar.SECOND);
		int minutes = cal.get(Calendar.MINUTE);
		int roundingSeconds = minuteInterval * 60;
		int secondsAfterPreviousIncrement = minutes * 60 + seconds;
		// Adding half an interval before the integer division rounds up at the halfway point. With
		// interval 5 at 9:07:30, (150 + 450) / 300 = 2, which gives 9:10.
		int increment = (roundingSeconds / 2 + secondsAfterPreviousIncrement) / roundingSeconds;

		// A result of 60 minutes rolls into the next hour because Calendar is lenient by default.
		// Hours are never rounded, so intervals that don't divide 60 align only within the hour.
		cal.set(Calendar.MINUTE, increment * minuteInterval);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Determine if the specified calendar date holds a midnight (time set to 12:00:00.000 AM)
	 * @param cal the Calendar date to check.
	 * @return true if the time is set to midnight.
	 */
	public static boolean isMidnight(Calendar cal) {
		int ms = cal.get(Calendar.MILLISECOND);
		int s = cal.get(Calendar.SECOND);
		int m = cal.get(Calendar.MINUTE);
		int h = cal.get(Calendar.HOUR_OF_DAY);

		return (ms == 0 && s == 0 && m == 0 && h == 0);
	}

	/**
	 * Determine if the specified calendar date holds a midnight (time set to 12:00:00.000 AM)
	 * @param date the Date to check.
	 * @return true if the time is set to midnight.
	 */
	public static boolean isMidnight(Date date) {
		boolean result = false;

		if (date == null) {
			result = false;
		}
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			result = isMidnight(cal);
		}

		return result;
	}

	/**
	 * Determines if the two specified dates are equal (with at least minute precision).
	 * @param dateA the first date.
	 * @param dateB the second date.
	 * @return true if the dateA and dateB represent the same (minute) date
	 */
	public static boolean areDateEqualsMinutePrecision(Date dateA, Date dateB) {
		boolean result = true;

		// The same reference, including both null, counts as equal. Exactly one null counts as
		// unequal.
		if (dateA != dateB) {
			if (dateA == null || dateB == null) {
				result = false;
			}
			else {
				Calendar calendarA = Calendar.getInstance();
				calendarA.setTime(dateA);
				calendarA.set(Calendar.SECOND, 0);
				calendarA.set(Calendar.MILLISECOND, 0);

				Calendar calendarB = Calendar.getInstance();
				calendarB.setTime(dateB);
				calendarB.set(Calendar.SECOND, 0);
				calendarB.set(Calendar.MILLISECOND, 0);

				if (calendarA.getTimeInMillis() != calendarB.getTimeInMillis()) {
					result = false;
				}
			}
		}

		return result;
	}
}
