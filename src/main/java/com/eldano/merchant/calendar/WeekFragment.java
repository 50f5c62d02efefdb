/*
 * Shows one week of a staff member's calendar: a navigation header, seven day-of-month labels, a
 * WeekCanvas that draws schedules, time blocks and appointments, and a bar showing the staff
 * filter. Each date change goes through updateDate, which relabels the header, hands the week
 * range to the canvas and calls invalidate, which requests that week's data from StaffProvider and
 * sharedData. The data comes back through the on*DataChanged overrides, which cache it and push it
 * to the canvas only once isLayoutReady is set; onLayoutChanged replays anything cached earlier.
 * The selector, schedule and appointment flags come from arguments or saved state and are
 * re-applied on every resume. The filter bar is shown whenever the viewed staff differs from the
 * logged profile's staff.
 */
package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldano.dal.StaffProvider;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Appointment;
import com.eldano.model.Profile;
import com.eldano.model.Schedule;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.utils.DateUtils;
import com.eldano.utils.FormatUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WeekFragment extends CalendarFragment implements CalendarEvents.LayoutListener{

	private static final String TAG = "WeekFragment";
	
	/**
	 * Keys for saved instance state; the selector, schedule and appointment keys are also read
	 * from the creation arguments.
	 */
	public static final String STATE_SCROLL 	 = "stateScroll";
	public static final String STATE_DATE 	     = "stateDate";
	public static final String STATE_SELECTOR 	 = "stateSelector";
	public static final String STATE_SCHEDULE 	 = "stateSchedule";
	public static final String STATE_APPOINTMENT = "stateAppointment";
	
	//====================================================================
	//== Members
	//====================================================================
	
	//-- Services
	private Profile 		loggedProfile;
	private StaffProvider   staffProvider;
	private Picasso 		picasso;
	
	//-- Data
	private Staff			currentStaff;
	/**
	 * Calendar copy of currentDate; navigation steps it by seven days, and setDate keeps it
	 * matched to currentDate.
	 */
	private Calendar        currentCalendar;
	private Date            currentDate;
	
	//-- Fields
	private boolean 	    hasSelectorEnabled;
	private boolean 	    mustDisplayeSchedule;
	private boolean 	    mustDisplayAppointments;
	
	//-- Data lists
	private ArrayList<Schedule>    listSchedules;
	private ArrayList<Appointment> listAppointments;
	private ArrayList<TimeBlock>   listTimeBlocks;
	
	//-- State members
	private int scrollPosY;
	/**
	 * False from onCreate until onResume or onLayoutChanged sets it; data that arrives before then
	 * is only cached in the lists above.
	 */
	private boolean isLayoutReady;
	
	//-- UI members
	private View mainLayout;
	private ScrollView mainScroll;
	
	private ImageButton btnPrevious;
	private TextView    lblCurrentDate;
	private ImageButton btnNext;
	private LinearLayout headerLayout;
	private LinearLayout dowLayout;
	private RelativeLayout filterLayout;
	/**
	 * Day-of-month labels in Sunday-first order, matching HEADER_DOM; updateDate tags each label
	 * with its Date for DomEventListener.
	 */
	private TextView domNumbers[];

	private WeekCanvas weekCanvas;
	
	private ImageView   imageStaff;
	private TextView 	lblStaffName;
	private TextView 	lblStaffPosition;
	private ProgressBar progressStaff;
	private ImageView   imageClose;
	
	//-- Listeners
	private DomEventListener listenerDom;
	private DateNavigationEventListener listenerNav;
	
	/**
	 * The same index in HEADER_DOM and HEADER_DOW names the same weekday, with Sunday at 0.
	 */
	private int[] HEADER_DOM = {
		R.id.calendar_label_dow_sunday_num,
		R.id.calendar_label_dow_monday_num,
		R.id.calendar_label_dow_tuesday_num,
		R.id.calendar_label_dow_wednesday_num,
		R.id.calendar_label_dow_thursday_num,
		R.id.calendar_label_dow_friday_num,
		R.id.calendar_label_dow_saturday_num,
	};
	
	private int[] HEADER_DOW = {
		R.id.calendar_label_dow_sunday_name,
		R.id.calendar_label_dow_monday_name,
		R.id.calendar_label_dow_tuesday_name,
		R.id.calendar_label_dow_wednesday_name,
		R.id.calendar_label_dow_thursday_name,
		R.id.calendar_label_dow_friday_name,
		R.id.calendar_label_dow_saturday_name,
	};
	
	
	//====================================================================
	//== Activity Lifecycle
	//====================================================================
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		//-- Get the logged profile, staff repository and picasso
		EldanoApp app = (EldanoApp) activity.getApplication();
		// Services are fetched here because onAttach is the first callback that has the activity,
		// and onCreate and later steps rely on them.
		loggedProfile = app.getSession().getProfile();
		staffProvider = app.getDataProvider().getStaff();
		picasso = Picasso.with(app.getApplicationContext());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    isLayoutReady = false;
	    
	    //-- Read the state
	    if(savedInstanceState != null){
			// Saved state takes priority over arguments; scroll position and date exist only in
			// saved state.
			currentDate  	 	    = (Date)    savedInstanceState.getSerializable(STATE_DATE);
			scrollPosY   	 	    = savedInstanceState.getInt(STATE_SCROLL);
			hasSelectorEnabled 	    = savedInstanceState.getBoolean(STATE_SELECTOR);
			mustDisplayeSchedule    = savedInstanceState.getBoolean(STATE_SCHEDULE);
			mustDisplayAppointments = savedInstanceState.getBoolean(STATE_APPOINTMENT);
			
			//-- Create a calendat to sync the view
			currentCalendar = Calendar.getInstance();
			currentCalendar.setTime(currentDate);
			
		} else {
			
			//-- First create : retrieve current params
			currentCalendar = Calendar.getInstance();
			// currentDate is already set only when setDate ran before onCreate; otherwise the week
			// opens on the current date.
			if(currentDate == null)
				currentDate = currentCalendar.getTime();

			//-- Retrieve initial fields params
			Bundle args = getArguments();
			// Without arguments all three features are turned on.
			if(args == null){
			    hasSelectorEnabled = true;
			    mustDisplayeSchedule = true;
			    mustDisplayAppointments = true;
			} else {
				// With arguments the selector defaults to off while schedule and appointments
				// default to on, e.g. an empty Bundle gives false, true, true.
				hasSelectorEnabled   	= Boolean.valueOf(args.getBoolean(STATE_SELECTOR));
				mustDisplayeSchedule 	= Boolean.valueOf(args.getBoolean(STATE_SCHEDULE,    true));
				mustDisplayAppointments = Boolean.valueOf(args.getBoolean(STATE_APPOINTMENT, true));
			}
		}
	    
		//-- Create listeners
		listenerDom = new DomEventListener();
		listenerNav = new DateNavigationEventListener();
	}

	
	/** 
	 * Used for setting up the layout using an xml resource file
	 */
	@SuppressLint({ "NewApi", "InflateParams" }) @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		//-- Retrieve our main layout
		mainLayout = inflater.inflate(R.layout.calendar_fragment_week, null);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		mainScroll  = (ScrollView) mainLayout.findViewById(R.id.calendar_scrollview_week);

		//-- Retrieve the DOW layout
		headerLayout = (LinearLayout) mainLayout.findViewById(R.id.view_week_header);
		dowLayout    = (LinearLayout) headerLayout.findViewById(R.id.calendar_layout_dow);
		
		//-- Retrieve the staff filter layout
		filterLayout = (RelativeLayout) mainLayout.findViewById(R.id.view_week_filter_staff);
		
		//-- Setup the top navigation using the layout - Previous
		btnPrevious = (ImageButton) headerLayout.findViewById(R.id.calendar_nav_button_previous_date);
		btnPrevious.setOnClickListener(listenerNav);
		
		//-- Setup the top navigation using the layout - Current
		lblCurrentDate = (TextView) headerLayout.findViewById(R.id.calendar_nav_label_current_date);
		lblCurrentDate.setOnClickListener(listenerNav);
		
		//-- Setup the top navigation using the layout - Next
		btnNext = (ImageButton) headerLayout.findViewById(R.id.calendar_nav_button_next_date);
		btnNext.setOnClickListener(listenerNav);
		
		//-- Get the locale day of week short names
		String[] dowNames = FormatUtils.getDayOfWeekShortNames();
		
		//-- Setup the DOW names
		domNumbers = new TextView[7];
		// The loop starts at 1 and indexes with idx-1, so a dowLayout with eight children fills
		// all seven slots, from Sunday at 0 to Saturday at 6.
		for(int idx=1; idx < dowLayout.getChildCount(); idx++){
			
			domNumbers[idx-1] = (TextView) dowLayout.findViewById(HEADER_DOM[idx-1]);
			domNumbers[idx-1].setOnClickListener(listenerDom);
			
			TextView dow = (TextView) dowLayout.findViewById(HEADER_DOW[idx-1]);
			dow.setText(dowNames[idx-1]);
		}
		
		//-- Setup the calendar view
		weekCanvas = (WeekCanvas) mainLayout.findViewById(R.id.view_week_canvas);
		// viewEventListener is inherited from CalendarFragment. Registering this fragment as
		// layout listener is what triggers onLayoutChanged, which pushes cached data and scrolls.
		weekCanvas.setCalendarListener(viewEventListener);
		weekCanvas.setLayoutListener(this);
		
		weekCanvas.enableSelector(hasSelectorEnabled);
		weekCanvas.enableSchedule(mustDisplayeSchedule);
		weekCanvas.enableAppointment(mustDisplayAppointments);
		
		
		//-- Setup the staff filter
		filterLayout.setBackgroundResource(R.drawable.calendar_view_filter_staff_frame);
		lblStaffName     = (TextView)    filterLayout.findViewById(R.id.calendar_staff_name);
		lblStaffPosition = (TextView)    filterLayout.findViewById(R.id.calendar_staff_position);
		imageStaff       = (ImageView)   filterLayout.findViewById(R.id.calendar_staff_image);
		progressStaff    = (ProgressBar) filterLayout.findViewById(R.id.calendar_staff_progress);
		imageClose       = (ImageView)   filterLayout.findViewById(R.id.calendar_staff_close_filter);
		
		//-- Setup the close listener
		imageClose.setImageResource(R.drawable.user_x_b);
		imageClose.setOnClickListener(new CloseStaffFilterListener());
		// The filter bar starts hidden; onResume or filterStaff shows it when a staff other than
		// the logged one is being viewed.
		filterLayout.setVisibility(View.GONE);
		
		
		return mainLayout;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		
		//-- Ancestor callback
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){

		//--Ancestor callback
		super.onSaveInstanceState(outState);
		
		//-- Save our state
		outState.putSerializable(STATE_DATE,    currentDate);
		// The scroll is read live from the view here, while onPause caches it in scrollPosY for
		// the next onResume.
		outState.putInt(STATE_SCROLL,    mainScroll.getScrollY());
		outState.putBoolean(STATE_SELECTOR, hasSelectorEnabled);
		outState.putBoolean(STATE_SCHEDULE, mustDisplayeSchedule);
		outState.putBoolean(STATE_APPOINTMENT, mustDisplayAppointments);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//-- Set initial informations
		if(currentStaff == null)
			currentStaff = staffProvider.getStaffById(loggedProfile.staffId);			
		else {
			
			// On a later resume, a staff that differs from the logged one means a filter is
			// active, so the bar is filled in and shown again on the current view.
			if(loggedProfile != null && (currentStaff.staffId != loggedProfile.staffId)){
				setStaffFilterContent(currentStaff);
				filterLayout.setVisibility(View.VISIBLE);
			}
			
		}
		
		
		//-- Reset params
		isLayoutReady = true;
		
		//-- Enable canvas listeners
		weekCanvas.setCalendarListener(viewEventListener);
		// Listeners and flags are applied again on every resume, so the canvas follows the current
		// field values, including changes made through enableSelector.
		weekCanvas.setLayoutListener(this);
		
		//-- Enable/disable the selector
		weekCanvas.enableSelector(hasSelectorEnabled);
		weekCanvas.enableSchedule(mustDisplayeSchedule);
		weekCanvas.enableAppointment(mustDisplayAppointments);

		//-- Invalidate data
		updateDate(currentDate);

		//-- Restore the scroll pos
		setScrollPos(0, scrollPosY);
	}

	@Override
	public void onPause() {
	    // Caching the scroll position here lets onResume put it back when the fragment comes back.
	    super.onPause();

	    //-- Calculate the real scroll pos
	    scrollPosY = mainScroll.getScrollY();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
	
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		
		// All view references are dropped once the view is destroyed, and weekCanvas is told to
		// destroy before its reference is cleared.
		mainLayout 	= null;
		mainScroll  = null;
		btnPrevious = null;
		lblCurrentDate = null;
		btnNext     = null;
		
		headerLayout = null;
		filterLayout = null;
		dowLayout    = null;
		domNumbers   = null;
		
		if(weekCanvas != null){
			weekCanvas.destroy();
			weekCanvas = null;
		}		
			
		imageStaff 		 = null;
		lblStaffName 	 = null;
		lblStaffPosition = null;
		imageClose 		 = null;
		
	 }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		//-- Free services
		loggedProfile = null;
		// Services are cleared in both onDestroy and onDetach; the picture callbacks test picasso
		// for null to leave the views alone after this point.
		staffProvider = null;
		picasso       = null;
		
		//-- Free data
		currentStaff    = null;
		currentCalendar = null;
		currentDate     = null;
		
		listAppointments = null;
		listTimeBlocks   = null;
		listSchedules    = null;
		
	}
	
	@Override
	public void onDetach(){
		
		//-- Ancestor callback
		super.onDetach();
		
		//-- Free resources
		loggedProfile = null;
		staffProvider = null;
		picasso       = null;
	}

	//====================================================================
	//== Private methods
	//====================================================================
	
	@Override
	public void setStaff(Staff staff){
		currentStaff = staff;
	}

	private void setStaffFilterContent(Staff staff){
		
		//-- Set staff info
		lblStaffName.setText(new StringBuilder(String.valueOf(staff.firstName)).append(" ").append(staff.lastName).toString());
		lblStaffPosition.setText(staff.position);
				
		//-- Set the picture
		picasso.cancelRequest(imageStaff);
		if(staff.hasPicture()){
			progressStaff.setVisibility(View.VISIBLE);
			
			//-- Local instance
			final ProgressBar progressCtrl = progressStaff;
			picasso.load(staff.imageRemoteUrl).into(imageStaff, new Callback(){
				@Override
				public void onError() {
					// A null picasso means onDestroy or onDetach has already run, so the callback
					// leaves the view alone.
					if(picasso != null)
						progressCtrl.setVisibility(View.GONE);
				}
				@Override
				public void onSuccess() {
					if(picasso != null)
						progressCtrl.setVisibility(View.GONE);
				}
			});

		} else {
			imageStaff.setImageResource(R.drawable.pictures_personnel_solo);
			progressStaff.setVisibility(View.GONE);
		}
	}
	
	//====================================================================
	//== Ancestor callbacks impl
	//====================================================================

	@Override
	public void invalidate() {
	    //-- Update the data schedule
		if(currentStaff != null){
			
		    //-- Notify the loading state
		    if(viewEventListener != null) viewEventListener.onLoading(true);
		    
		    //-- Calculate the date range for request
		    DateUtils.DateRange range = DateUtils.getWeekRange(currentDate);
		    
			//-- Notify the staff provider
			if(staffProvider != null)
				staffProvider.getCalendarSchedule(currentStaff, range, true);
			
			//-- Notify the shared data
			if(sharedData != null){
				// Both requests use the same week range as the schedule request. Return values are
				// ignored here, so the canvas gets this data through the onTimeBlockDataChanged
				// and onAppointmentDataChanged overrides.
				sharedData.getTimeBlockList(currentStaff, range, true);
				sharedData.getAppointmentsList(currentStaff, range);
			}
		}
	}
	
	
	@Override
	public void filterStaff(Staff staff){
		
		// Without a profile there is no logged staff to compare against, so the filter request is
		// ignored.
		if(loggedProfile == null)
			return;
		
		// Filtering on the logged staff does nothing: no reload, no bar and no listener call.
		if(staff.staffId == loggedProfile.staffId)
			return;
		
		//-- Keep the filtered staff
		currentStaff = staff;
			
		//-- Update the data
		invalidate();
		
		//-- Update and display filter
		setStaffFilterContent(currentStaff);
		filterLayout.setVisibility(View.VISIBLE);
		
		//-- Notify the listeners
		if(viewEventListener != null){
			viewEventListener.onStaffSelectionChanged(currentStaff);
		}
	}
	
	
	//====================================================================
	//== Data methods
	//====================================================================
	
	private void updateDate(Date date){
		
		//-- Update the data
		setDate(date);
		// The range is derived from the currentDate just set, and the labels, the title and the
		// canvas all use this same range.
		DateUtils.DateRange weekRange = DateUtils.getWeekRange(currentDate);
		
		//-- Create a tmp calendar
		Calendar tmp = Calendar.getInstance();
		// tmp starts at the range start and moves one day per label, so the Sunday-first labels
		// get consecutive days.
		tmp.setTime(weekRange.start);
		
		//-- Set the day of month for each header dom
		for(TextView dom: domNumbers){
			int currentDOM = tmp.get(Calendar.DAY_OF_MONTH);
			// Day numbers are padded to two digits, e.g. 5 becomes "05"; the tag keeps that day's
			// Date for DomEventListener.
			dom.setText(String.format("%02d", currentDOM));
			dom.setTag(tmp.getTime());
			
			//-- Increment one day
			tmp.add(Calendar.DATE, 1);
		}
		
		//-- Update current label date
		DateFormat startFormat, endFormat;
		startFormat = new SimpleDateFormat("MMMM d - ", FormatUtils.getDisplayLocale());
		endFormat   = new SimpleDateFormat("d yyyy",    FormatUtils.getDisplayLocale());
	
		// The start prints as month name, day and a dash, and the end as day and year, so a week
		// that spans two months names only the first month.
		String dateString = new StringBuilder().append(startFormat.format(weekRange.start)).append(endFormat.format(weekRange.end)).toString();
		lblCurrentDate.setText(dateString);

		//-- Update the view
		weekCanvas.setDateRange(weekRange);
		
		//-- Refresh
		invalidate();
	}

	@Override
	public void setDate(Date date) {
		currentDate = date;
		// The null check covers calls made before onCreate builds currentCalendar; in that case
		// onCreate keeps the preset date.
		if(currentCalendar != null) currentCalendar.setTime(currentDate);
	}

	public void setScrollPos(int posX, int posY){
		
		//-- Keep the values for states
		if(posY >= 0) scrollPosY = posY;

		//-- Use handler
		mainScroll.post(new Runnable() {
		     public void run() {
		    	 mainScroll.scrollTo(0, scrollPosY);
		     }
		});
	}
	
	public void enableSelector(boolean enable){
		hasSelectorEnabled = enable;
		if(weekCanvas != null) weekCanvas.enableSelector(hasSelectorEnabled);
	}
	
	@Override
	protected void onAppointmentDataChanged(ArrayList<Appointment> data) {
		//-- Keep the data and notify the canvas once laid out
		listAppointments = new ArrayList<Appointment>(data);
		if(isLayoutReady) weekCanvas.prepareAppointment(listAppointments);   
	}
	
	@Override
	protected void onScheduleDataChanged(ArrayList<Schedule> data) {
		//-- Keep the data and notify the canvas once laid out
		listSchedules = new ArrayList<Schedule>(data);
		if(isLayoutReady) weekCanvas.prepareSchedule(listSchedules);
	}
	
	@Override
	protected void onTimeBlockDataChanged(ArrayList<TimeBlock> data) {
		//-- Keep the data and notify the canvas once laid out
		listTimeBlocks = new ArrayList<TimeBlock>(data);
		if(isLayoutReady) weekCanvas.prepareTimeBlock(listTimeBlocks);
	}

	
	@Override
	public void onLayoutChanged(View v) {
		
		//-- Get the real view params
		CalendarModel.WeekParams params = weekCanvas.getViewParams();
		
		//-- Notify post layout to data
		if(listSchedules != null)    weekCanvas.prepareSchedule(listSchedules);
		if(listTimeBlocks != null)   weekCanvas.prepareTimeBlock(listTimeBlocks);
		if(listAppointments != null) weekCanvas.prepareAppointment(listAppointments);
		
		//-- Reset scroll value
		isLayoutReady = true;
		// The scroll goes to the canvas default only when no position was restored or set.
		if(scrollPosY == 0)
			scrollPosY = params.getDefaultScrollY();
		setScrollPos(0, scrollPosY);
	}
	
	//====================================================================
	//== Listeners
	//====================================================================
	
	private class DateNavigationEventListener implements View.OnClickListener{
		public DateNavigationEventListener(){}
		
		@Override
		public void onClick(View view) {
			
			//-- Get current view id
			int viewId = view.getId();
			switch(viewId){
				case R.id.calendar_nav_button_previous_date:{
					// A step of seven days lands on the same weekday one week earlier, and
					// updateDate rebuilds the full week range from that date.
					currentCalendar.add(Calendar.DATE, -7);
					Date date = currentCalendar.getTime();
					updateDate(date);
					
					if(viewEventListener != null) 
						viewEventListener.onDateChanged(date);
					
					//-- Force re-sync
					weekCanvas.clear();
					
				} break;
				
				case R.id.calendar_nav_label_current_date:{

					//-- Create a date listener
					int year  = currentCalendar.get(Calendar.YEAR);
					int month = currentCalendar.get(Calendar.MONTH);
					// Calendar.MONTH is zero-based, the same as the month DatePickerDialog takes,
					// so it is passed through unchanged.
					int day   = currentCalendar.get(Calendar.DATE);
				
					CurrentDateEventListener listener = new CurrentDateEventListener();
					DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
					dialog.show();
					
				} break;
				
				case R.id.calendar_nav_button_next_date:{
					currentCalendar.add(Calendar.DATE, 7);
					Date date = currentCalendar.getTime();
					updateDate(date);
					
					if(viewEventListener != null) 
						viewEventListener.onDateChanged(date);
					
					//-- Force re-sync
					weekCanvas.clear();
					
				} break;
			}
			
		}
	}
	
	class CurrentDateEventListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			
			//-- Update the current date
			currentCalendar.set(year, month, day);
			
			//-- Update the display
			updateDate(currentCalendar.getTime());
			
			//-- Notify the listener
			if(viewEventListener != null)
				viewEventListener.onDateChanged(currentDate);
		}
	}
	
	
	//====================================================================
	//== Custom UI Listener
	//====================================================================
	
	class DomEventListener implements View.OnClickListener{
		
		@Override
		public void onClick(View view){
			// The tag is the Date that updateDate set on this label; it is null if updateDate has
			// not run yet.
			Date date = (Date) view.getTag();
			if(viewEventListener != null)
				viewEventListener.onDayOfWeekPressed(date);
			
		}
	}
	
	
	class CloseStaffFilterListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {

			//-- Remove the staff filter
			filterLayout.setVisibility(View.GONE);

			//-- Reset the staff to logged one
			System.out.println(currentStaff);
			// Going back to the logged staff and calling invalidate reloads that staff's week;
			// then the canvas is redrawn and listeners are told about the change.
			currentStaff = staffProvider.getStaffById(loggedProfile.staffId);
			
			//-- Update the data
			invalidate();
			System.out.println(currentStaff);
			
			//-- Update the view
			weekCanvas.invalidate();
			
			//-- Notify the listeners
			if(viewEventListener != null)
				viewEventListener.onStaffSelectionChanged(currentStaff);
		}
	}
	
	
}
