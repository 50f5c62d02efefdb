/*
 * Shows one calendar day for one staff member, with navigation by previous or next day, a date
 * picker, and a staff filter banner. onAttach takes the session profile, staff provider and
 * Picasso from the application, and onCreate settles the date, staff, selector flags and scroll
 * from saved state or arguments. onCreateView wires the header, the DayView grid and the
 * DayCanvas. onResume picks the staff and calls updateDate, whose invalidate requests schedules,
 * time blocks and appointments. The data-changed overrides cache copies and draw them once DayView
 * has reported a layout through onLayoutChanged, which also replays the caches and sets the
 * one-time initial scroll.
 */
package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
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

/**
 * Registered with DayView in onCreateView, so DayView's onLayout calls back into onLayoutChanged
 * after each layout pass.
 */
public class DayFragment extends CalendarFragment implements CalendarEvents.LayoutListener {
	@SuppressWarnings("unused")
	private static final String TAG = DayFragment.class.getSimpleName();

	private View mainLayout;
	private ScrollView mainScroll;
	private LinearLayout headerLayout;
	private RelativeLayout filterLayout;
	
	private ImageButton btnPrevious;
	private ImageButton btnNext;
	private TextView lblCurrentDate;
	
	private DayView dayView;
	private DayCanvas dayCanvas;
	private ImageView imageStaff;
	private ImageView imageClose;
	private ProgressBar progressStaff;	
	private TextView lblStaffName;
	private TextView lblStaffPosition;
	
	/**
	 * Kept in step with currentDate by setDate, and used for day arithmetic and for seeding the
	 * date picker.
	 */
	private Calendar currentCalendar;
	private Staff currentStaff;
	private Date currentDate;
	/**
	 * Passed to the canvas selector in onCreateView; 0 means no duration was supplied.
	 */
	private int currentDuration;
	
	private DateNavigationEventListener listenerNav;
	
	/**
	 * False until the first onLayoutChanged. Until then, incoming data is only cached, because the
	 * canvas has no grid dimensions to draw against.
	 */
	private boolean isLayoutReady;
	/**
	 * Copies of the latest data, kept so onLayoutChanged can replay them onto the canvas after
	 * every layout.
	 */
	private ArrayList<Appointment> listAppointments;
	private ArrayList<TimeBlock> listTimeBlocks;
	private ArrayList<Schedule> listSchedules;

	/**
	 * Set only on a fresh start, not on restore, and cleared after the first onLayoutChanged uses
	 * them.
	 */
	private boolean shouldScrollToCurrentDate;
	private boolean shouldSetInitialScroll;
	
	private boolean useSelector;
	private boolean canSelectAppointment;
	private boolean canSelectTimeBlock;
	
	public static final String STATE_DATE = "stateDate";
	public static final String STATE_STAFF = "stateStaff";
	public static final String STATE_DURATION = "stateDuration";
	public static final String STATE_USE_SELECTOR = "stateCursor";
	/**
	 * The two selection flags are stored inverted, so a missing key reads as false and selection
	 * stays allowed by default.
	 */
	public static final String CANNOT_SELECT_APPOINTMENT = "cannotSelectAppointment";
	public static final String CANNOT_SELECT_TIMEBLOCK = "cannotSelectTimeBlock";
	public static final String STATE_SCROLL = "stateScroll";
	
	/**
	 * Vertical scroll to restore. It is saved in onPause and onSaveInstanceState, and may be
	 * replaced by the initial scroll computed in onLayoutChanged.
	 */
	private int scrollPosY;
	
	private Profile loggedProfile;
	private StaffProvider staffProvider;
	private Picasso picasso;

	public DayFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Assumes the host activity's application is EldanoApp; any other application class fails
		// this cast.
		EldanoApp appContext = (EldanoApp)activity.getApplication();
		loggedProfile = appContext.getSession().getProfile();
		staffProvider = appContext.getDataProvider().getStaff();

		Context ctxApp = appContext.getApplicationContext();
		// Picasso is bound to the application context rather than the activity.
		picasso = Picasso.with(ctxApp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults used when neither saved state nor arguments override them.
		isLayoutReady = false;
		useSelector = true;
		canSelectAppointment = true;
		canSelectTimeBlock = true;

		// Restored path. The initial-scroll flags stay false, so the saved scroll position is used
		// instead of a computed one.
		if (savedInstanceState != null) {
			currentDate = (Date)savedInstanceState.getSerializable(STATE_DATE);
			currentDuration = savedInstanceState.getInt(STATE_DURATION, 0);
			currentStaff = savedInstanceState.getParcelable(STATE_STAFF);
			scrollPosY = savedInstanceState.getInt(STATE_SCROLL);
			useSelector = savedInstanceState.getBoolean(STATE_USE_SELECTOR);
			// Inverted back from the CANNOT_* keys written in onSaveInstanceState.
			canSelectAppointment = !savedInstanceState.getBoolean(CANNOT_SELECT_APPOINTMENT);
			canSelectTimeBlock = !savedInstanceState.getBoolean(CANNOT_SELECT_TIMEBLOCK);

			// The calendar is rebuilt from the saved date rather than from now.
			currentCalendar = Calendar.getInstance();
			currentCalendar.setTime(currentDate);
		} else {
			currentCalendar = Calendar.getInstance();

			Bundle args = getArguments();
			if (args != null) {
				Date argDate = (Date)args.getSerializable(STATE_DATE);
				if (argDate != null) {
					currentDate = argDate;
				}
				
				// Zero counts as unset and leaves currentDuration at its default 0.
				int argDuration = args.getInt(STATE_DURATION, 0);
				if (argDuration != 0) {
					currentDuration = argDuration;
				}
				
				Staff argStaff = args.getParcelable(STATE_STAFF);
				if (argStaff != null) {
					currentStaff = argStaff;
				}
				
				// Missing keys default to selector on and both kinds of selection allowed.
				useSelector = args.getBoolean(STATE_USE_SELECTOR, true);
				canSelectAppointment = !args.getBoolean(CANNOT_SELECT_APPOINTMENT, false);
				canSelectTimeBlock = !args.getBoolean(CANNOT_SELECT_TIMEBLOCK, false);
			}
			
			// With no date argument, the day shown is the current one from the fresh Calendar
			// instance.
			if (currentDate == null) {
				currentDate = currentCalendar.getTime();
			}
			
			shouldSetInitialScroll = true;
			shouldScrollToCurrentDate = true;
		}

		// One listener instance serves all three header views and tells them apart by view id.
		listenerNav = new DateNavigationEventListener();
	}

	/**
	 * @category android.app.Fragment
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mainLayout = inflater.inflate(R.layout.calendar_fragment_day, null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From HONEYCOMB on, the whole fragment layout is drawn with a software layer.
			mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mainScroll = (ScrollView)mainLayout.findViewById(R.id.calendar_scrollview_day);
		headerLayout = (LinearLayout)mainLayout.findViewById(R.id.view_day_header);
		filterLayout = (RelativeLayout)mainLayout.findViewById(R.id.view_day_filter_staff);

		btnPrevious = (ImageButton)headerLayout.findViewById(R.id.calendar_nav_button_previous_date);
		btnPrevious.setOnClickListener(listenerNav);

		lblCurrentDate = (TextView)headerLayout.findViewById(R.id.calendar_nav_label_current_date);
		lblCurrentDate.setOnClickListener(listenerNav);

		btnNext = (ImageButton)headerLayout.findViewById(R.id.calendar_nav_button_next_date);
		btnNext.setOnClickListener(listenerNav);

		dayView = (DayView)mainLayout.findViewById(R.id.view_day_data);
		// init must run before layout so that DayView's grid array is filled when its onLayout
		// reads it.
		dayView.init();
		dayView.setLayoutListener(this);

		dayCanvas = (DayCanvas)mainLayout.findViewById(R.id.view_day_canvas);
		dayCanvas.setCalendarListener(viewEventListener);
		// These values were resolved in onCreate, which runs before onCreateView.
		dayCanvas.enableSelector(useSelector);
		dayCanvas.enableSelectorDuration(currentDuration);
		dayCanvas.canSelectAppointment(canSelectAppointment);
		dayCanvas.canSelectTimeBlock(canSelectTimeBlock);

		filterLayout.setBackgroundResource(R.drawable.calendar_view_filter_staff_frame);
		lblStaffName = (TextView)filterLayout.findViewById(R.id.calendar_staff_name);
		lblStaffPosition = (TextView)filterLayout.findViewById(R.id.calendar_staff_position);
		imageStaff = (ImageView)filterLayout.findViewById(R.id.calendar_staff_image);
		progressStaff = (ProgressBar)filterLayout.findViewById(R.id.calendar_staff_progress);
		imageClose = (ImageView)filterLayout.findViewById(R.id.calendar_staff_close_filter);
		imageClose.setImageResource(R.drawable.user_x_b);
		imageClose.setOnClickListener(new CloseStaffFilterListener());

		// Hidden by default. onResume or filterStaff shows it only when another staff member than
		// the logged one is displayed.
		filterLayout.setVisibility(View.GONE);
		return mainLayout;
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putSerializable(STATE_DATE, currentDate);
		savedInstanceState.putInt(STATE_DURATION, currentDuration);
		savedInstanceState.putParcelable(STATE_STAFF, currentStaff);
		// Reads the live scroll, so this assumes the view hierarchy still exists when state is
		// saved.
		savedInstanceState.putInt(STATE_SCROLL, mainScroll.getScrollY());	
		savedInstanceState.putBoolean(STATE_USE_SELECTOR, useSelector);
		savedInstanceState.putBoolean(CANNOT_SELECT_APPOINTMENT, !canSelectAppointment);
		savedInstanceState.putBoolean(CANNOT_SELECT_TIMEBLOCK, !canSelectTimeBlock);
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Attempt to update the startup staff,
		// and deal with potential startup state staff.
		if (currentStaff == null) {
			// With no staff from state, arguments or setStaff, the logged-in staff member's own
			// calendar is shown.
			currentStaff = staffProvider.getStaffById(loggedProfile.staffId);
		}

		// Display any current staff filter info.
		if (useSelector && currentStaff != null && loggedProfile != null) {
			// The filter banner appears only when the displayed staff differs from the logged
			// profile's staff.
			if (currentStaff.staffId != loggedProfile.staffId) {
				setStaffFilterContent(currentStaff);
				filterLayout.setVisibility(View.VISIBLE);
			}
		}

		// This will trigger a rebuild of the cache and refresh events.
		updateDate(currentDate);

		// Initial scroll/restore.
		setScrollPos(0, scrollPosY);
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Remembered so the next onResume scrolls back to the same place.
		scrollPosY = mainScroll.getScrollY();
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// View references are dropped with the view. The data caches and the current date and
		// staff survive until onDestroy.
		mainLayout = null;
		mainScroll = null;
		btnPrevious = null;
		lblCurrentDate = null;
		btnNext = null;
		headerLayout = null;
		filterLayout = null;

		if (dayView != null) {
			// Releases DayView's grid references and its listener, which points back at this
			// fragment.
			dayView.destroy();
			dayView = null;
		}

		if (dayCanvas != null) {
			dayCanvas.destroy();
			dayCanvas = null;
		}

		imageStaff = null;
		lblStaffName = null;
		lblStaffPosition = null;
		imageClose = null;
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		loggedProfile = null;
		staffProvider = null;
		picasso = null;
		currentStaff = null;
		currentCalendar = null;
		currentDate = null;

		// Lists are emptied before release, so any holder of the same instance also sees them
		// empty.
		if (listAppointments != null) {
			listAppointments.clear();
			listAppointments = null;
		}

		if (listTimeBlocks != null) {
			listTimeBlocks.clear();
			listTimeBlocks = null;
		}

		if (listSchedules != null) {
			listSchedules.clear();
			listSchedules = null;
		}
	}

	/**
	 * @category android.app.Fragment
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		loggedProfile = null;
		staffProvider = null;
		picasso = null;
	}

	/**
	 * Refresh the current day, invalidate
	 * buffer and redraw layout.
	 */
	@Override
	public void invalidate() {
		// With no staff, nothing is requested and the date label is not refreshed.
		if (currentStaff != null) {
			// The date label uses the app's display locale for the weekday and month names.
			DateFormat formatter = new SimpleDateFormat("EEE MMMM d yyyy", FormatUtils.getDisplayLocale());
			String strCurrentDate = formatter.format(currentDate);

			if (lblCurrentDate != null) lblCurrentDate.setText(strCurrentDate);
			if (viewEventListener != null) {
				// Tells the host a load has begun before the data requests go out.
				viewEventListener.onLoading(true);
			}

			// All three requests share the single-day range of currentDate.
			DateUtils.DateRange dateRange = DateUtils.getDayRange(currentDate);

			if (staffProvider != null) {
				staffProvider.getCalendarSchedule(currentStaff, dateRange, true);
			}

			if (sharedData != null) {
				sharedData.getTimeBlockList(currentStaff, dateRange, true);
				sharedData.getAppointmentsList(currentStaff, dateRange);
			}
		}
	}

	/**
	 * @category com.eldano.merchant.calendar.CalendarFragment
	 */
	@Override
	public void setStaff(Staff staff) {
		// Only records the staff. Nothing reloads until invalidate runs, for example through
		// onResume.
		this.currentStaff = staff;
	}

	/**
	 * Display the current staff information.
	 * @param staff
	 */
	private void setStaffFilterContent(Staff staff) {
		// Expects the view from onCreateView to exist, so this must not run after onDestroyView.
		lblStaffName.setText(staff.firstName + " " + staff.lastName);
		lblStaffPosition.setText(staff.position);

		// Cancels any pending load into this ImageView, so an earlier staff member's picture
		// cannot arrive after this one.
		picasso.cancelRequest(imageStaff);

		if (staff.hasPicture()) {
			progressStaff.setVisibility(View.VISIBLE);
			final ProgressBar progressCtrl = progressStaff;

			picasso.load(staff.imageRemoteUrl)
				.into(imageStaff, new Callback() {
					@Override
					public void onError() {
						// After onDetach or onDestroy sets picasso to null, the callback leaves
						// the progress bar as it is.
						if (picasso != null) progressCtrl.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess() {
						if (picasso != null) progressCtrl.setVisibility(View.GONE);
					}
				});
		} else {
			// Staff without a picture get a placeholder, and the spinner is hidden right away.
			imageStaff.setImageResource(R.drawable.pictures_personnel_solo);
			progressStaff.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Will set the given staff as the current staff filter
	 * when the staff isn't the current logged staff
	 * for the app.
	 * @category com.eldano.merchant.calendar.CalendarFragment
	 */
	@Override
	public void filterStaff(Staff staff) {
		if (loggedProfile != null) {
			// Choosing the logged staff here does nothing. Returning to it goes through
			// CloseStaffFilterListener.
			if (staff.staffId != loggedProfile.staffId) {
				currentStaff = staff;
				// Reloads data for the new staff before the banner is filled and the host is
				// notified.
				invalidate();
				setStaffFilterContent(currentStaff);
				filterLayout.setVisibility(View.VISIBLE);

				if (viewEventListener != null) {
					viewEventListener.onStaffSelectionChanged(currentStaff);
				}
			}
		}
	}

	/**
	 * Set the new current date for the
	 * current view and reload its content.
	 * @param newDate
	 */
	private void updateDate(Date newDate) {
		// Date first, then data requests, then the canvas range, so the canvas and the requests
		// cover the same day.
		setDate(newDate);
		Calendar calTest = Calendar.getInstance();
		calTest.setTime(currentDate);
		
		invalidate();

		DateUtils.DateRange dateRange = DateUtils.getDayRange(currentDate);
		// The canvas gets the same day range as invalidate, so it knows which day it positions the
		// events against.
		dayCanvas.setDateRange(dateRange);
	}

	/**
	 * Set the current date for the current view.
	 * @category com.eldano.merchant.calendar.CalendarFragment
	 */	
	@Override
	public void setDate(Date date) {
		currentDate = date;
		// The calendar is null only after onDestroy, so later calls update the date alone.
		if (currentCalendar != null) currentCalendar.setTime(currentDate);
	}

	/**
	 * Set a new scroll position and update
	 * the mainScroll.
	 * @param newPosX
	 * @param newPosY
	 */
	public void setScrollPos(int newPosX, int newPosY) {
		// A negative Y keeps the previously stored position, and X is ignored.
		if (newPosY >= 0) {
			this.scrollPosY = newPosY;
		}
		
		// Posting defers the scroll until after pending layout. The runnable reads scrollPosY when
		// it runs, and skips it if the view was destroyed meanwhile.
		mainScroll.post(new Runnable() {
			@Override
			public void run() {
				if (mainScroll != null) {
					mainScroll.scrollTo(0, scrollPosY);
				}
			}
		});
	}

	/**
	 * @category com.eldano.merchant.calendar.CalendarEvents.LayoutListener
	 */
	@Override
	public void onLayoutChanged(View view) {
		// DayView fills these params, including its 25 row rectangles, just before calling this
		// method.
		CalendarModel.DayParams dimen = dayView.getViewParams();

		dayCanvas.setViewParams(dimen);

		// Check for any active events.
		if (listSchedules != null) {
			dayCanvas.prepareSchedule(listSchedules);
		}

		if (listTimeBlocks != null) {
			dayCanvas.prepareTimeBlock(listTimeBlocks);
		}

		if (listAppointments != null) {
			dayCanvas.prepareAppointment(listAppointments);
		}

		// Runs once on a fresh start. It targets currentDate's position when asked, otherwise the
		// layout's default scroll.
		if (shouldSetInitialScroll) {
			if (shouldScrollToCurrentDate) {
				scrollPosY = dimen.getScrollYForDate(currentDate);
			} else {
				scrollPosY = dimen.getDefaultScrollY();
			}

			shouldScrollToCurrentDate = false;
			shouldSetInitialScroll = false;
		}

		// From here on, data-changed callbacks draw straight to the canvas.
		isLayoutReady = true;
	}

	/**
	 * @see com.eldano.merchant.calendar.CalendarFragment#onAppointmentDataChanged(java.util.ArrayList)
	 */
	@Override
	protected void onAppointmentDataChanged(ArrayList<Appointment> appointmentsList) {
		if (listAppointments == null) {
			// Copies the list, so later changes to the caller's list do not reach the cache.
			listAppointments = new ArrayList<Appointment>(appointmentsList);
		} else {
			listAppointments.clear();
			listAppointments.addAll(appointmentsList);
		}

		if (isLayoutReady) {
			// Draws from the argument list, whose contents equal the cached copy just made.
			dayCanvas.prepareAppointment(appointmentsList);
		}
	}

	/**
	 * @see com.eldano.merchant.calendar.CalendarFragment#onScheduleDataChanged(java.util.ArrayList)
	 */
	@Override
	protected void onScheduleDataChanged(ArrayList<Schedule> scheduleList) {
		if (listSchedules == null) {
			listSchedules = new ArrayList<Schedule>(scheduleList);
		} else {
			listSchedules.clear();
			listSchedules.addAll(scheduleList);
		}
		
		if (isLayoutReady) {
			dayCanvas.prepareSchedule(scheduleList);
		}
	}

	/**
	 * @see com.eldano.merchant.calendar.CalendarFragment#onTimeBlockDataChanged(java.util.ArrayList)
	 */
	@Override
	protected void onTimeBlockDataChanged(ArrayList<TimeBlock> timeBlockList) {
		if (listTimeBlocks == null) {
			listTimeBlocks = new ArrayList<TimeBlock>(timeBlockList);
		} else {
			listTimeBlocks.clear();
			listTimeBlocks.addAll(timeBlockList);
		}
		
		if (isLayoutReady) {
			dayCanvas.prepareTimeBlock(timeBlockList);
		}
	}

	/**
	 * OnClickListener for the navigation buttons.
	 */
	private class DateNavigationEventListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			switch (id) {
				case R.id.calendar_nav_button_previous_date:
					// Calendar.add carries across month and year boundaries, so stepping back from
					// the 1st lands on the last day of the previous month.
					currentCalendar.add(Calendar.DAY_OF_MONTH, -1);

					Date previous = currentCalendar.getTime();
					updateDate(previous);
					if (viewEventListener != null) viewEventListener.onDateChanged(previous);

					// The canvas is cleared after updateDate has issued the new day's requests, so
					// the previous day's events are not left in view.
					dayCanvas.clear();
					break;

				case R.id.calendar_nav_label_current_date:
					// Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
					int year = currentCalendar.get(Calendar.YEAR);
					int month = currentCalendar.get(Calendar.MONTH);
					int day = currentCalendar.get(Calendar.DAY_OF_MONTH);

					CurrentDateEventListener listenerDate = new CurrentDateEventListener();
					// A new listener per dialog writes the chosen day back into currentCalendar.
					DatePickerDialog dialog = new DatePickerDialog(getActivity(), listenerDate, year, month, day);
					dialog.show();
					break;

				case R.id.calendar_nav_button_next_date:
					currentCalendar.add(Calendar.DAY_OF_MONTH, 1);

					Date next = currentCalendar.getTime();
					updateDate(next);
					if (viewEventListener != null) viewEventListener.onDateChanged(next);

					dayCanvas.clear();
					break;
			}
		}
	};

	/**
	 * OnClickListener for the staff filtering. Calendar is initiated as logged-in merchant staff on startup.
	 * Clicking on the Staff Selector ["x"] sets the filter back to the default logged-in merchant staff and resets the Calendar View.
	 * 
	 */
	class CloseStaffFilterListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			filterLayout.setVisibility(View.GONE);
			// Hides the banner and returns to the logged-in staff member, then reloads and
			// notifies the host, as filterStaff does.
			currentStaff = staffProvider.getStaffById(loggedProfile.staffId);
			invalidate();
			
			if (viewEventListener != null) {
				viewEventListener.onStaffSelectionChanged(currentStaff);
			}
		}
	}

	/**
	 * Listener for the Date Navigation.
	 */
	class CurrentDateEventListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// set(year, month, day) leaves the time-of-day fields unchanged, so only the day
			// moves.
			currentCalendar.set(year, monthOfYear, dayOfMonth);
			// Reloads the chosen day through the same path as the arrow buttons, but without
			// clearing the canvas first.
			updateDate(currentCalendar.getTime());
			
			if (viewEventListener != null) {
				viewEventListener.onDateChanged(currentDate);
			}
		}
	}
}
