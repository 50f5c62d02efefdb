package com.eldano.merchant.calendar;

import android.view.View;

import com.eldano.model.Appointment;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;

import java.util.Date;

/**
 * Groups the listener interfaces that calendar views and fragments use to report events.
 */
public class CalendarEvents
{
	/**
	 * Reports layout changes of a calendar view to whoever registered for them.
	 */
	public interface LayoutListener
	{
		/**
		 * Reports that the layout has changed.
		 * @param calling The view whose layout has changed.
		 */
		public void onLayoutChanged(View calling);
	}
	
	/**
	 * AgendaView raises only onAppointmentClicked and onAppointmentLongClicked, and only when a
	 * row carries an appointment tag. CalendarFragment raises onLoading(false) after each
	 * appointment, schedule or time block list update.
	 */
	public interface ViewListener
	{
		/**
		 * Triggered when the user clicks on an individual appointment.
		 * @param appointment The appointment on which the user clicked.
		 */
		public void onAppointmentClicked(Appointment appointment);
		/**
		 * Triggered when the user presses and holds an individual appointment.
		 * @param appointment The appointment on which the user pressed and held.
		 */
		public void onAppointmentLongClicked(Appointment appointment);
		/**
		 * Triggered when the user clicks on a span of the calendar.
		 * @param span The span on which the user clicked.
		 */
		public void onCalendarClicked(CalendarModel.Span span);
		/**
		 * Triggered when the user presses and holds a span of the calendar.
		 * @param span The span on which the user pressed and held.
		 */
		public void onCalendarLongClicked(CalendarModel.Span span);
		/**
		 * Reports that the date has changed due a new selection inside the views.
		 * @param selectedDate The newly selected date.
		 */
		public void onDateChanged(Date selectedDate);
		/**
		 * Reports the date that the user has chosen when forcing
		 * the selection of a new date from the views.
		 * @param selectedDate The date that the user has chosen.
		 */
		public void onDayOfMonthPressed(Date selectedDate);
		/**
		 * Reports the date that the user has chosen when forcing
		 * the selection of a new date from the views.
		 * @param selectedDate The date that the user has chosen.
		 */
		public void onDayOfWeekPressed(Date selectedDate);
		/**
		 * Reports whether the calendar is loading data.
		 * @param show True while data is loading, false once it is loaded.
		 */
		public void onLoading(boolean show);
		/**
		 * Triggered when the user clicks on an individual time block.
		 * @param timeBlock The time block on which the user clicked.
		 */
		public void onTimeBlockClicked(TimeBlock timeBlock);
		/**
		 * Triggered when the user presses and holds an individual time block.
		 * @param timeBlock The time block on which the user pressed and held.
		 */
		public void onTimeBlockLongClicked(TimeBlock timeBlock);
		/**
		 * Triggered when the user selects a different staff member to display.
		 * @param staff The newly-selected staff member.
		 */
		public void onStaffSelectionChanged(Staff staff);
	}
}
