/*
 * Shows one staff member's month as a 6-by-7 grid and marks each day's morning, afternoon and
 * night slots from schedules and appointments. onAttach takes the session profile, staff provider
 * and Picasso. onCreate restores the date, and onCreateView wires the header, grid and staff
 * filter bar. onResume picks the staff and calls updateDate. updateDate fills the grid cells held
 * in MonthView's params, which MonthCanvas shares through setViewParams, then requests data with
 * invalidate. The data callbacks find each item's cell by date, merge its slot status and redraw
 * the canvas, while navigation moves currentCalendar and notifies viewEventListener.
 */
package com.eldano.merchant.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.dal.StaffProvider;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.calendar.CalendarEvents.LayoutListener;
import com.eldano.merchant.calendar.CalendarModel.MonthParams;
import com.eldano.merchant.calendar.CalendarModel.MonthParams.DayOfMonth;
import com.eldano.merchant.calendar.CalendarModel.MonthParams.TodStatus;
import com.eldano.model.Appointment;
import com.eldano.model.Profile;
import com.eldano.model.Schedule;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.utils.DateUtils;
import com.eldano.utils.DateUtils.DateRange;
import com.eldano.utils.FormatUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MonthFragment extends CalendarFragment implements LayoutListener {
	
	private static final String TAG = "MonthFragment";
	public static final String STATE_DATE = "stateDate";
	
	/**
	 * The 42-day span the grid covers, including filler days from the neighbouring months.
	 * updateDate sets it, and canShowAppointment uses it to drop appointments that have no cell.
	 */
	private DateRange rangeCalendar;	
	
	private View mainLayout;
	private MonthCanvas monthCanvas;
	private MonthView monthView;
	private LinearLayout headerLayout, dowLayout;
	private ImageButton btnPrevious, btnNext;
	private TextView lblCurrentDate;	
	private RelativeLayout filterLayout;
	private TextView lblStaffName, lblStaffPosition;
	private ImageView imageStaff, imageClose;
	
	/**
	 * currentDate is what gets saved and fetched for, and navigation moves currentCalendar.
	 * setDate keeps the two in step once currentCalendar exists.
	 */
	private Date currentDate;
	private Staff currentStaff;
	private Profile loggedProfile;
	
	private Calendar currentCalendar;	
	private Picasso picasso;
	private ProgressBar progressStaff;
	private StaffProvider staffProvider;
	private DateNavigationEventListener listenerNav;
	
	/**
	 * Ids in Sunday-first order, so index i pairs with dowNames[i] and with column i of the
	 * Sunday-first grid built in updateDate.
	 */
	private int[] HEADER_DOW = new int[]
    {
        R.id.calendar_label_dow_sunday_name,
        R.id.calendar_label_dow_monday_name,
        R.id.calendar_label_dow_tuesday_name,
        R.id.calendar_label_dow_wednesday_name,
        R.id.calendar_label_dow_thursday_name,
        R.id.calendar_label_dow_friday_name,
        R.id.calendar_label_dow_saturday_name
    };

	// ****************************************************************************/
	// EVENT HANDLERS
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A restored date replaces any date passed in through setDate.
		if (savedInstanceState != null) {
			currentDate = (Date)savedInstanceState.getSerializable(STATE_DATE);
			currentCalendar = Calendar.getInstance();
			currentCalendar.setTime(currentDate);
			
		} else {					
			currentCalendar = Calendar.getInstance();
			// currentDate may already hold a date from setDate, which could not sync
			// currentCalendar before it existed. updateDate in onResume brings currentCalendar in
			// line with it.
			if (currentDate == null) {
				currentDate = currentCalendar.getTime();
				
			}
		}
		
		// Created here, before onCreateView registers listenerNav on the header controls.
		rangeCalendar = new DateRange();
		listenerNav = new DateNavigationEventListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.calendar_fragment_month, null);
		
		// Grab references to all the views.
		headerLayout = (LinearLayout)mainLayout.findViewById(R.id.view_month_header);
		dowLayout = (LinearLayout)headerLayout.findViewById(R.id.calendar_layout_dow);
		
		filterLayout = (RelativeLayout)mainLayout.findViewById(R.id.view_month_filter_staff);
		
		btnPrevious = (ImageButton)headerLayout.findViewById(R.id.calendar_nav_button_previous_date);
		btnPrevious.setOnClickListener(listenerNav);
		
		lblCurrentDate = (TextView)headerLayout.findViewById(R.id.calendar_nav_label_current_date);
		lblCurrentDate.setOnClickListener(listenerNav);
		
		btnNext = (ImageButton)headerLayout.findViewById(R.id.calendar_nav_button_next_date);
		btnNext.setOnClickListener(listenerNav);
		
		// Set the localized day of week names
		String[] dowNames = FormatUtils.getDayOfWeekShortNames();
		// Indexes HEADER_DOW by the row's child count, so the day-of-week row may hold at most
		// seven children.
		for (int i = 0; i < dowLayout.getChildCount(); i++) {
			TextView dow = (TextView)dowLayout.findViewById(HEADER_DOW[i]);
			dow.setText(dowNames[i]);
		}
		
		// Instantiate the MonthView widget and subscribe for layout changes
		monthView = (MonthView)mainLayout.findViewById(R.id.view_month_data);
		monthView.init();
		monthView.setLayoutListener(this);
		
		// Instantiate the MonthCanvas widget
		monthCanvas = (MonthCanvas)mainLayout.findViewById(R.id.view_month_canvas);
		monthCanvas.setCalendarListener(viewEventListener);
		
		// Set up the staff filter layout
		lblStaffName = (TextView)filterLayout.findViewById(R.id.calendar_staff_name);
		lblStaffPosition = (TextView) filterLayout.findViewById(R.id.calendar_staff_position);
		imageStaff = (ImageView) filterLayout.findViewById(R.id.calendar_staff_image);
		progressStaff = (ProgressBar) filterLayout.findViewById(R.id.calendar_staff_progress);
		imageClose = (ImageView) filterLayout.findViewById(R.id.calendar_staff_close_filter);
		
		imageClose.setImageResource(R.drawable.user_x_b);
		imageClose.setOnClickListener(new CloseStaffFilterListener());
		
		// Hidden until onResume or filterStaff selects a staff member other than the logged-in
		// one.
		filterLayout.setVisibility(View.GONE);
		
		return mainLayout;
	}
	
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the date is saved, so a staff filter is not restored and onResume falls back to the
        // logged-in staff.
        savedInstanceState.putSerializable(STATE_DATE, currentDate);
    }
			
	@Override
	public void onStart() { // Make the fragment visible
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// With no staff from setStaff or filterStaff, the logged-in user's own staff record is
		// used. onAttach has already set loggedProfile and staffProvider by this point.
		if (currentStaff == null) {
			currentStaff = staffProvider.getStaffById(loggedProfile.staffId);
		}
		
		// The filter bar appears only when viewing someone other than the logged-in user.
		if (currentStaff != null && loggedProfile != null && currentStaff.staffId != loggedProfile.staffId) {
			setStaffFilterContent(currentStaff);
			filterLayout.setVisibility(View.VISIBLE);
		}
				
		// Rebuilds the grid for the current date and requests its data on each resume.
		updateDate(currentDate);
	}	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() { // Make the fragment invisible
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mainLayout = null;
		btnPrevious = null;
		lblCurrentDate = null;
		btnNext = null;
		headerLayout = null;
		dowLayout = null;
		filterLayout = null;
		
		// Both widgets get destroy() before their references are dropped, and the null checks
		// allow a repeated call.
		if (monthView != null) {
			monthView.destroy();
			monthView = null;
		}
		
		if (monthCanvas != null) {
			monthCanvas.destroy();
			monthCanvas = null;
		}
		
		imageStaff = null;
		lblStaffName = null;
		lblStaffPosition = null;
		imageClose = null;
	}

	@Override
	public void onDestroy() { // Delete the fragment
		super.onDestroy();
		
		currentStaff = null;
		loggedProfile = null;
		currentDate = null;
		currentCalendar = null;
		rangeCalendar = null;
		picasso = null;
	}
	
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);

		// onAttach runs before onCreate and onResume, so the session profile, staff provider and
		// Picasso are in place before any data request.
		EldanoApp app = (EldanoApp)activity.getApplication();
		loggedProfile = app.getSession().getProfile();
		staffProvider = app.getDataProvider().getStaff();
		picasso = Picasso.with(app.getApplicationContext());
	}
	
	@Override public void onDetach() {
		super.onDetach();
		
		loggedProfile = null;
		staffProvider = null;
		picasso = null;
	}
	
	/**
	 * Returns the view to the logged-in user's own calendar.
	 */
	class CloseStaffFilterListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			filterLayout.setVisibility(View.GONE);
			
			currentStaff = staffProvider.getStaffById(loggedProfile.staffId);
			// Slot statuses are cleared before fetching, so the previous staff's marks do not
			// merge with the new results.
			clearDomStatus();
			invalidate();
			
			if (viewEventListener != null) {
				viewEventListener.onStaffSelectionChanged(currentStaff);
			}
		}
		
	}
	
	private class DateNavigationEventListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Date d;
			int viewId = v.getId();
			switch (viewId) {
				case R.id.calendar_nav_button_previous_date:
					// Calendar.add clamps the day. From March 31, one month back gives the last
					// day of February, and that clamped date becomes currentDate.
					currentCalendar.add(Calendar.MONTH, -1);
					d = currentCalendar.getTime();
					updateDate(d);
					if (viewEventListener != null) {
						viewEventListener.onDateChanged(d);
					}					
					// updateDate has already refilled the grid and requested data, and this
					// redraws the canvas.
					monthCanvas.invalidate();
					break;
					
				case R.id.calendar_nav_button_next_date:
					currentCalendar.add(Calendar.MONTH, 1);
					d = currentCalendar.getTime();
					updateDate(d);
					if (viewEventListener != null) {
						viewEventListener.onDateChanged(d);
					} 					
					monthCanvas.invalidate();
					break;
					
				case R.id.calendar_nav_label_current_date:
					// Calendar.MONTH is zero-based, which matches the month argument
					// DatePickerDialog takes.
					int y = currentCalendar.get(Calendar.YEAR);
					int m = currentCalendar.get(Calendar.MONTH);
					int day = currentCalendar.get(Calendar.DATE);
					
					CurrentDateEventListener listener = new CurrentDateEventListener();
					
					DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, y, m, day);
					dialog.show();
					break;
				
				default:
			}
			
		}
		
	}
	
	class CurrentDateEventListener implements OnDateSetListener {
		
		@Override
		public void onDateSet(DatePicker view, int y, int m, int d) {
			// set(y, m, d) changes only the date fields and keeps the time of day. updateDate then
			// stores the result in currentDate, which is what gets reported.
			currentCalendar.set(y, m, d);
			updateDate(currentCalendar.getTime());
			if (viewEventListener != null) {
				viewEventListener.onDateChanged(currentDate);
			} 
		}
	}
	
	class DomEventListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Expects the clicked view's tag to hold the Date of its cell.
			Date d = (Date) v.getTag();
			if (viewEventListener != null) {
				viewEventListener.onDayOfMonthPressed(d);
			}
		}
		
	}
	
	@Override 
	public void onLayoutChanged(View v) {
		// After MonthView lays out again, the canvas receives its params.
		MonthParams p = monthView.getViewParams();
		monthCanvas.setViewParams(p);		
	}	
	
	// ****************************************************************************/
	// METHODS
	
	private void updateDate(Date d) {		
		// Sets currentDate and currentCalendar first, because every range below is derived from
		// currentDate.
		setDate(d);
		
		// Resets all 42 cells so results from the previous month do not carry over.
		clearDomData();
		
		Calendar c = Calendar.getInstance();
		DateRange monthRange = DateUtils.getMonthRange(currentDate);
		c.setTime(monthRange.start);
		
		MonthParams params = monthView.getViewParams();		
		
		// Calculate the range to filter the month's schedules/appointments.
		// This range should include the current unit and the fillers from the  
		// preceding and succeeding months.
		
		int firstDow = c.get(Calendar.DAY_OF_WEEK) - 1;
		c.add(Calendar.DATE, -firstDow);
		rangeCalendar.start = c.getTime();
		// The span is always 42 cells, whatever the month's length. A 28-day month starting on
		// Sunday therefore gets two full trailing weeks from the next month.
		c.add(Calendar.DATE, (6 * 7) - 1);
		rangeCalendar.end = c.getTime();			
			
		// Populate the grid with day of month and other data
		c.setTime(rangeCalendar.start);
		for (int week = 0; week < 6; week++) {
			for (int day = 0; day < 7; day++) {		
				params.gridData[week][day].dom = c.get(Calendar.DATE);
				// The month is stored one-based, as getDomDataFromDate compares it.
				params.gridData[week][day].month = c.get(Calendar.MONTH) + 1;
				params.gridData[week][day].year = c.get(Calendar.YEAR);
				params.gridData[week][day].date = c.getTime();
				c.add(Calendar.DATE, 1);
				
			}
		}
		
		// The data request comes after the grid is filled, because the callbacks look cells up by
		// their stored dates.
		invalidate();
		
		monthCanvas.setViewParams(params);
		monthCanvas.setDateRange(monthRange);

		// Localized month name
		DateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", FormatUtils.getDisplayLocale());
		// The title is built from the month start, not from the chosen day.
		String title = dateFormat.format(monthRange.start);
		lblCurrentDate.setText(title);	
	}
			
	/**
	 * This can be called before onCreate. currentCalendar is still null then, so only currentDate
	 * is stored.
	 */
	public void setDate(Date d) {
		currentDate = d;
		if (currentCalendar != null) {
			currentCalendar.setTime(currentDate); 
		}		
	}
	
	public void setStaff(Staff s) {
		currentStaff = s;
	}
		
	private void setStaffFilterContent(Staff staff) {
		lblStaffName.setText(staff.firstName + " " + staff.lastName);
		lblStaffPosition.setText(staff.position);
		
		// Cancelling first stops a slower load for a previously shown staff member from replacing
		// this image.
		picasso.cancelRequest(imageStaff);
		if (staff.hasPicture()) {
			progressStaff.setVisibility(View.VISIBLE);
			final ProgressBar progressCtrl = progressStaff;
			
			picasso.load(staff.imageRemoteUrl).into(imageStaff, new Callback() {

				@Override
				public void onError() {
					// picasso is nulled in onDetach and onDestroy, so the progress bar is left
					// alone once the fragment has gone.
					if (picasso != null)
						progressCtrl.setVisibility(View.GONE);					
				}

				@Override
				public void onSuccess() {
					if (picasso != null)
						progressCtrl.setVisibility(View.GONE);					
				}
				
			});
		} else {
			imageStaff.setImageResource(R.drawable.pictures_personnel_solo);
			progressStaff.setVisibility(View.GONE);
		}		
	}

	@Override
	public void invalidate() {
		
		// With no staff chosen, nothing is requested.
		if (currentStaff != null) {
			if (viewEventListener != null)
				viewEventListener.onLoading(true);
			
			// Both requests cover the calendar month, not the wider 42-day grid range.
			DateRange monthRange = DateUtils.getMonthRange(currentDate);
			
			// Request schedules and filter by range
			if (staffProvider != null)
				staffProvider.getCalendarSchedule(currentStaff, monthRange, true);
			
			if (sharedData != null) {
				sharedData.getAppointmentsList(currentStaff, monthRange);
			}
		
		}		
		
	}
	
	@Override
	public void filterStaff(Staff s) {
		// Selecting the logged-in user's own staff, or calling this while detached, changes
		// nothing.
		if (loggedProfile != null && s.staffId != loggedProfile.staffId) {
			currentStaff = s;
			clearDomStatus();
			invalidate();
			setStaffFilterContent(currentStaff);
			filterLayout.setVisibility(View.VISIBLE);
			if (viewEventListener != null) {
				viewEventListener.onStaffSelectionChanged(currentStaff);
			} 
		}		
	}
	
	@Override
	protected void onScheduleDataChanged(ArrayList<Schedule> list) {
		Calendar calendarStart = Calendar.getInstance();
		Calendar calendarEnd = Calendar.getInstance();
		
		// Each schedule marks only the cell of its start date. A span crossing midnight is not
		// carried into the next day.
		for (Schedule s : list) {
			calendarStart.setTime(s.start);
			calendarEnd.setTime(s.end);
			
    		// Slots come from whole hours. A start hour below 12 marks am, 12–16 marks pm and 17
    		// or later marks night. An end hour up to 12 marks am, 13–17 marks pm and above that
    		// marks night.
    		int startHours = calendarStart.get(Calendar.HOUR_OF_DAY);
    		int endHours = calendarEnd.get(Calendar.HOUR_OF_DAY);
			
			DayOfMonth domData = getDomDataFromDate(s.start);
			// The loop stops at the first schedule whose start date has no grid cell, so entries
			// after it in the list are not applied.
			if (domData == null) {
				Log.e(TAG, "onScheduleDataChanged: Couldn't find a valid DomData object.");
				break;
			}
			
			if (startHours < 12) {        			
				// prioritizeTodStatus merges the new status with the slot's current one rather
				// than overwriting it.
				domData.am = domData.am.prioritizeTodStatus(TodStatus.Unavailable);
        	
			} else if (startHours < 17) {
				domData.pm = domData.pm.prioritizeTodStatus(TodStatus.Unavailable);
			
			} else {        		
				domData.night = domData.night.prioritizeTodStatus(TodStatus.Unavailable);
			}
			
			if (endHours <= 12) {
				domData.am = domData.am.prioritizeTodStatus(TodStatus.Unavailable);
			
			} else if (endHours > 12 && endHours <= 17) {
				domData.pm = domData.pm.prioritizeTodStatus(TodStatus.Unavailable);
			
			} else {
				domData.night = domData.night.prioritizeTodStatus(TodStatus.Unavailable);
			}
			
			// 09:00–18:00 marks am from the start and night from the end, and this branch also
			// marks pm. 12:00–17:00 marks pm from both rules, and this branch also adds am and
			// night.
			if (startHours <= 12 && endHours >= 17) {
				domData.am = domData.am.prioritizeTodStatus(TodStatus.Unavailable);
				domData.pm = domData.pm.prioritizeTodStatus(TodStatus.Unavailable);
				domData.night = domData.night.prioritizeTodStatus(TodStatus.Unavailable);				
			}			                  			 
		}
		
		monthCanvas.invalidate();
	}

	@Override
	protected void onTimeBlockDataChanged(ArrayList<TimeBlock> list) {
	}

	@Override
	protected void onAppointmentDataChanged(ArrayList<Appointment> list) {
		Calendar calendarStart = Calendar.getInstance();
		Calendar calendarEnd = Calendar.getInstance();
		
		for (Appointment appointment : list) {
			
			// Appointments for deleted, cancelled, client cancelled and in error states should be hidden.
			if (! canShowAppointment(appointment)) {
				continue;
			}
			
			calendarStart.setTime(appointment.start);
			calendarEnd.setTime(appointment.end);
			
			int startHours = calendarStart.get(Calendar.HOUR_OF_DAY);
    		int endHours = calendarEnd.get(Calendar.HOUR_OF_DAY);
    		
			DayOfMonth domData = getDomDataFromDate(appointment.start);
			if (domData == null) {
				Log.e(TAG, "onScheduleDataChanged: Couldn't find a valid DomData object.");
				break;
			}
			
			// Slot boundaries follow the same hour rules as schedules, but the slot status comes
			// from the appointment's own status.
			if (startHours < 12) {  // Check when the appointment starts for the 1st time.     			
				domData.am = domData.am.prioritizeAppointmentStatus(appointment.appointmentStatus);
        	
			} else if (startHours < 17) {
				domData.pm = domData.pm.prioritizeAppointmentStatus(appointment.appointmentStatus);
			
			} else {        		
				domData.night = domData.night.prioritizeAppointmentStatus(appointment.appointmentStatus);
			}
			
			if (endHours <= 12) {
				domData.am = domData.am.prioritizeAppointmentStatus(appointment.appointmentStatus);
			
			} else if (endHours > 12 && endHours <= 17) {
				domData.pm = domData.pm.prioritizeAppointmentStatus(appointment.appointmentStatus);
			
			} else {
				domData.night = domData.night.prioritizeAppointmentStatus(appointment.appointmentStatus);				
			}
			
			// Only pm is added for a long appointment, because the start and end rules have
			// already covered the edges. 10:00–17:30 marks am from the start, pm from end hour 17,
			// and pm again here.
			if (startHours <= 12 && endHours >= 17) {				
				domData.pm = domData.pm.prioritizeAppointmentStatus(appointment.appointmentStatus);																
			}			                  			 
		}
		
		monthCanvas.invalidate();
	}

	protected boolean canShowAppointment(Appointment appointment) {
		
		boolean shown = false;
		// A null appointment is never shown.
		if (appointment == null) return shown; 
		
		switch (appointment.appointmentStatus) {
			case Deleted:
			case Cancelled:
			case ClientCancelled:
			case Error:
				break;
				
			default:
				shown = true;
				break;
		}
		
		// before and after are strict, so a start equal to either end of rangeCalendar is still
		// shown.
		if (appointment.start.before(rangeCalendar.start) || appointment.start.after(rangeCalendar.end)) {
			shown = false;
		}
		
		return shown;
		
	}	
	
	private void clearDomData() {
		if (monthView == null)
			return;

		// Set default values.
		MonthParams p = monthView.getViewParams();
		for (int week = 0; week < 6; week++) {
			for (int day = 0; day < 7; day++) {
				// Clears each cell before updateDate fills in the new dates.
				p.gridData[week][day].reset();
				
			}
		}
	}
	
	private void clearDomStatus() {
		if (monthView == null)
			return;
		
		MonthParams p = monthView.getViewParams();
		for (int week = 0; week < 6; week++) {
			for (int day = 0; day < 7; day++) {
				DayOfMonth domData = p.gridData[week][day];
				// Keeps the cells' dates and resets only the three slots, so the grid stays valid
				// for a new fetch of the same month.
				domData.am = TodStatus.Available;
    			domData.pm = TodStatus.Available;
    			domData.night = TodStatus.Available;
			}
		}
	}

	private DayOfMonth getDomDataFromDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// The search matches on day, one-based month and year, ignoring the time of day.
		int dom = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		// Reads monthView directly, so it needs the view to exist. A date outside the 42 cells
		// returns null.
		MonthParams p = monthView.getViewParams();
		DayOfMonth domData = null;
		for (int week = 0; week < 6; week++) {
			for (int day = 0; day < 7; day++) {
				domData = p.gridData[week][day];
				if (domData.dom == dom && domData.month == month && domData.year == year) {
					domData = p.gridData[week][day];
					return domData;
				}
			}
		}
		
		return null;
		
	}
		
}
