package com.eldano.merchant.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.eldano.dal.SharedData;
import com.eldano.dal.SharedDataEvents;
import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.EldanoApp;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentResult;
import com.eldano.model.Schedule;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.model.WorkHourGroup;
import com.eldano.ui.ViewPagerSherlockFragment;

import java.util.ArrayList;
import java.util.Date;

/**
 * Base for calendar fragments. It listens for schedule, time block and appointment data only while
 * resumed and hands each list to the abstract onXxxDataChanged hooks that subclasses implement.
 */
public abstract class CalendarFragment extends ViewPagerSherlockFragment
{
	private static final String TAG = "CalendarFragmentNew";
	
	/**
	 * These references are set in onAttach and nulled in onDestroy and onDetach, so they are valid
	 * only while the fragment is attached.
	 */
	protected Activity activity;
	protected EldanoApp eldanoApp;
	protected SharedData sharedData;
	protected StaffProvider staffProvider;
	
	protected CalendarEvents.ViewListener viewEventListener;
	protected ScheduleEventListener scheduleEventListener;
	protected TimeBlockEventListener calendarEventListener;
	protected SharedDataEvents.AppointmentsListener appointmentEventListener;
	
	@Override
	public void onAttach(Activity attachedActivity)
	{
		super.onAttach(attachedActivity);
		
		// store a reference to the activity container
		activity = attachedActivity;
		// store a reference to the application object
		eldanoApp = (EldanoApp)activity.getApplication();
		// store a reference to the shared data package
		sharedData = eldanoApp.getSharedData();
		// store a reference to the staff data provider
		staffProvider = eldanoApp.getDataProvider().getStaff();
	}
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		// create the event listener objects
		scheduleEventListener = new ScheduleEventListener();
		calendarEventListener = new TimeBlockEventListener();
		// The same listener instances are registered in onResume and unregistered in onPause.
		// Replacing them between those calls would leave the old instances registered.
		appointmentEventListener = new AppointmentEventListener();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		// register the schedule listener object
		staffProvider.registerStaffSchedulesListener(scheduleEventListener);
		// register the calendar listener object
		sharedData.registerTimeBlockListener(calendarEventListener);
		// register the appointments listener object
		sharedData.registerAppointmentsListener(appointmentEventListener);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		
		// unregister the appointments listener object
		sharedData.unregisterAppointmentsListener(appointmentEventListener);
		// unregister the calendar listener object
		sharedData.unregisterTimeBlockListener(calendarEventListener);
		// unregister the schedule listener object
		staffProvider.unregisterStaffSchedulesListener(scheduleEventListener);
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		activity = null;
		eldanoApp = null;
		sharedData = null;
		staffProvider = null;
		
		viewEventListener = null;
		
		scheduleEventListener = null;
		calendarEventListener = null;
		appointmentEventListener = null;
	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// This repeats the clearing done in onDestroy, so the references are null however the
		// fragment leaves its activity.
		activity = null;
		eldanoApp = null;
		sharedData = null;
		staffProvider = null;
	}
	
	/**
	 * Sets an event listener for the CalendarFragment object.
	 * @param listener The listener that wishes to be notified about events inside the CalendarFragment.
	 */
	public void setViewListener(CalendarEvents.ViewListener listener)
	{
		// A null argument is ignored and the previous listener is kept, so this method cannot
		// clear the listener.
		if(listener == null) Log.w(TAG, "setViewListener: Attempting to set a null ViewListener to the CalendarFragment.");
		else viewEventListener = listener;
	}
	
	/** Invalidates the calendar view and redraws it. */
	public abstract void invalidate();
	/**
	 * Changes the currently displayed staff for the view.
	 * @param staff The staff to display.
	 */
	public abstract void setStaff(Staff staff);
	/**
	 * Filters the items to display for the staff.
	 * @param staff The staff for which to filter the items.
	 */
	public abstract void filterStaff(Staff staff);
	/**
	 * Sets the selected date on the calendar and forces it to move to it.
	 * @param day The date to which to move the calendar view.
	 */
	public abstract void setDate(Date day);
	
	/**
	 * Executed when the appointment list changes.
	 * @param appointmentList The list of appointments changed.
	 */
	protected abstract void onAppointmentDataChanged(ArrayList<Appointment> appointmentList);
	/**
	 * Executed when the schedule list changes.
	 * @param scheduleList The list of schedules changed.
	 */
	protected abstract void onScheduleDataChanged(ArrayList<Schedule> scheduleList);
	/**
	 * Executed when the time block list changes.
	 * @param calendarList The list of time blocks changed.
	 */
	protected abstract void onTimeBlockDataChanged(ArrayList<TimeBlock> calendarList);
	
	private class ScheduleEventListener implements StaffProviderEvents.ScheduleListener
	{
		@Override
		public void onBusinessSchedulesChanged(WorkHourGroup workSchedule)
		{
		}
		@Override
		public void onCalendarSchedulesChanged(ArrayList<Schedule> scheduleList)
		{
			Log.i(TAG, "onSchedulesListChanged: The list of schedules has been updated.");
			onScheduleDataChanged(scheduleList);
			// Any one of the three list updates hides the loading state, even if the other lists
			// have not arrived yet.
			if(viewEventListener != null) viewEventListener.onLoading(false);
		}

		@Override
		public void onWorkSchedulesChanged(WorkHourGroup workSchedule)
		{
		}
	}
	private class TimeBlockEventListener implements SharedDataEvents.TimeBlockListener
	{
		@Override
		public void onTimeBlockListChanged(ArrayList<TimeBlock> calendarList)
		{
			Log.i(TAG, "onTimeBlockListChanged: The list of time blocks has been updated.");
			onTimeBlockDataChanged(calendarList);
			if(viewEventListener != null) viewEventListener.onLoading(false);
		}
	}
	private class AppointmentEventListener implements SharedDataEvents.AppointmentsListener
	{
		@Override
		public void onAppointmentsListChanged(ArrayList<Appointment> appointmentList)
		{
			Log.i(TAG, "onAppointmentsListChanged: The list of appointments has been updated.");
			onAppointmentDataChanged(appointmentList);
			if(viewEventListener != null) viewEventListener.onLoading(false);
		}
		@Override
		public void onAppointmentOperationComplete(AppointmentResult result)
		{
			// redraw the calendar once an appointment operation finishes
			invalidate();
		}
	}
}
