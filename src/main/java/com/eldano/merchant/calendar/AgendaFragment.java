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
 * Agenda list of one staff's appointments for the week that contains the current date, with
 * previous and next week navigation, a date picker and an optional staff filter bar.
 */
public class AgendaFragment extends CalendarFragment {

	/** A tag for debug only. */
	private static final String TAG = "WeekFragment";

	/** A key for storing the current date */
	private static final String STATE_DATE			= "stateDate";
	/** A key for storing the current staff. */
	private static final String STATE_STAFF 		= "stateStaff";
	/** A key for storing the current scroll position. */
	private static final String STATE_SCROLL		= "stateScroll";

	private Profile loggedProfile;

	private View mainLayout;
	private ScrollView mainScroll;

	private LinearLayout headerLayout;
	private ImageButton btnPrevious;
	private ImageButton btnNext;
	private TextView lblCurrentDate;
	private RelativeLayout filterLayout;
	private ImageView imageStaff;
	private TextView lblStaffName;
	private TextView lblStaffPosition;
	private ProgressBar progressStaff;
	private ImageView imageClose;

	private AgendaView agendaView;

	private RelativeLayout entryEmpty;
	private TextView entryMessage;
	private TextView entryInstruction;

	private String searchingMessageSelf;
	private String searchingMessageStaff;
	private String searchingInstruction;
	private String emptyMessageSelf;
	private String emptyMessageStaff;
	private String emptyInstruction;

	private Picasso picasso;

	private int scrollPosY;

	/** The current staff displayed in the view. */
	private Staff currentStaff;
	/** The current date really just used for initialization. */
	private Date currentDate;
	/** The current date used for calculations. */
	private Calendar currentCalendar;
	/** A DateRange for the current week. It is used as a helper for search. */
	private DateUtils.DateRange currentWeekRange;

	/** Listener instance for processing events from the Date navigation. */
	private DateNavigationEventListener listenerNav;

	/**
	 * When attaching to an Activity, we need to know if the Profile that is loggin in when
	 * selecting staff to filter the calendar. This will change the instructions to use for the
	 * filter labels.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		EldanoApp app = (EldanoApp) activity.getApplication();
		this.loggedProfile	= app.getSession().getProfile();
		this.staffProvider	= app.getDataProvider().getStaff();
		this.picasso		= Picasso.with(app.getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.currentDate	= (Date)	savedInstanceState.getSerializable(STATE_DATE);
			this.currentStaff	= (Staff)	savedInstanceState.getParcelable(STATE_STAFF);
			// getInt gives 0 when no scroll was saved, so the view starts at the top.
			this.scrollPosY		= savedInstanceState.getInt(STATE_SCROLL);

			// The calendar must exist before setDate so that setDate also moves it to the restored
			// date.
			this.currentCalendar = Calendar.getInstance();
			this.setDate(this.currentDate);
		}
		else {
			this.currentCalendar = Calendar.getInstance();

			// If currentDate was never initialized, we assume that we are just starting
			// and use the current Date for today.
			if (this.currentDate == null) {
				// setDate may already have set currentDate before onCreate; only a null date falls
				// back to today.
				this.currentDate = this.currentCalendar.getTime();
			}

			// We need to calculate the Week Range!
			this.setDate(this.currentDate);
		}

		this.listenerNav = new DateNavigationEventListener();
	}
	
	@SuppressLint({"NewApi", "InflateParams"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters from the container are not applied to
		// the root.
		this.mainLayout = inflater.inflate(R.layout.calendar_fragment_agenda, null);

		// setLayerType exists only from Honeycomb on, hence the version check and the NewApi
		// suppression.
		if	(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		this.mainScroll	= (ScrollView) this.mainLayout.findViewById(R.id.calendar_scrollview_agenda);

		this.headerLayout	= (LinearLayout)	this.mainLayout.findViewById(R.id.view_agenda_header);
		this.filterLayout	= (RelativeLayout)	this.mainLayout.findViewById(R.id.view_agenda_filter_staff);

		// Navigation Buttons on left and right
		this.btnPrevious = (ImageButton) this.headerLayout.findViewById(R.id.calendar_nav_button_previous_date);
		this.btnPrevious.setOnClickListener(this.listenerNav);

		this.lblCurrentDate	= (TextView) this.headerLayout.findViewById(R.id.calendar_nav_label_current_date);
		this.lblCurrentDate.setOnClickListener(this.listenerNav);

		this.btnNext = (ImageButton) this.headerLayout.findViewById(R.id.calendar_nav_button_next_date);
		this.btnNext.setOnClickListener(this.listenerNav);

		this.agendaView	= (AgendaView) this.mainLayout.findViewById(R.id.view_agenda_data);
		this.agendaView.init();

		// Set the AgendaEventListener as we wish to receive the event is the user press on the cell.
		this.agendaView.setAgendaListener(this.viewEventListener);

		this.entryEmpty			= (RelativeLayout) this.mainLayout.findViewById(R.id.view_agenda_empty);
		this.entryMessage		= (TextView) this.entryEmpty.findViewById(R.id.agenda_message);
		this.entryInstruction	= (TextView) this.entryEmpty.findViewById(R.id.agenda_instruction);

		this.searchingMessageSelf	  = this.getResources().getString(R.string.calendar_agenda_searching_message_self);
		this.searchingMessageStaff	  = this.getResources().getString(R.string.calendar_agenda_searching_message_staff);
		this.searchingInstruction	  = this.getResources().getString(R.string.calendar_agenda_searching_instruction);
		this.emptyMessageSelf		  = this.getResources().getString(R.string.calendar_agenda_empty_message_self);
		this.emptyMessageStaff		  = this.getResources().getString(R.string.calendar_agenda_empty_message_staff);
		this.emptyInstruction		  = this.getResources().getString(R.string.calendar_agenda_empty_instruction);



		// Prepare the Filter Staff to be used.
		this.filterLayout.setBackgroundResource(R.drawable.calendar_view_filter_staff_frame);
		this.lblStaffName		= (TextView)  this.filterLayout.findViewById(R.id.calendar_staff_name);
		this.lblStaffPosition	= (TextView)  this.filterLayout.findViewById(R.id.calendar_staff_position);
		this.imageStaff			= (ImageView) this.filterLayout.findViewById(R.id.calendar_staff_image);
		this.progressStaff		= (ProgressBar) this.filterLayout.findViewById(R.id.calendar_staff_progress);
		this.imageClose			= (ImageView) this.filterLayout.findViewById(R.id.calendar_staff_close_filter);

		this.imageClose.setImageResource(R.drawable.user_x_b);
		this.imageClose.setOnClickListener(new CloseStaffFilterListener());

		// The filter is initially hidden until it is updated and looks good.
		this.filterLayout.setVisibility(View.GONE);
		
		return this.mainLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable(STATE_STAFF, this.currentStaff);
		savedInstanceState.putSerializable(STATE_DATE, this.currentDate);
		savedInstanceState.putInt(STATE_SCROLL, this.mainScroll.getScrollY());
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// In some situation, the filter staff will be null, so we need to get the logged one.
		if (this.currentStaff == null && this.loggedProfile != null) {
			// Without a selected staff, the logged profile's own staff is shown.
			this.currentStaff = this.staffProvider.getStaffById(this.loggedProfile.staffId);
		}

		if (this.currentStaff != null && this.loggedProfile != null) {
			// setViewState reads currentStaff, so it is only called once a staff is known.
			this.setViewState(State.Searching);

			// The filter bar is shown only when viewing a staff other than the logged one.
			if (this.currentStaff.staffId != this.loggedProfile.staffId) {
				this.setStaffFilterContent(this.currentStaff);
				this.filterLayout.setVisibility(View.VISIBLE);
			}
		}

		// We invalidate the data by making a new call to it.
		this.updateDate(this.currentDate);

		// The scroll position management
		this.setScrollPos(0, this.scrollPosY);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Kept so the next onResume can scroll back to the same place.
		this.scrollPosY = this.mainScroll.getScrollY();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// View references are dropped because the fragment can outlive its view; agendaView is
		// destroyed before being released.
		this.mainLayout		= null;
		this.mainScroll		= null;
		this.btnPrevious	= null;
		this.lblCurrentDate	= null;
		this.btnNext		= null;

		this.headerLayout	= null;
		this.filterLayout	= null;

		if (this.agendaView != null) {
			this.agendaView.destroy();
			this.agendaView = null;
		}

		this.entryEmpty			= null;
		this.entryMessage		= null;
		this.entryInstruction	= null;

		this.imageStaff			= null;
		this.lblStaffName		= null;
		this.lblStaffPosition	= null;
		this.imageClose			= null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releasing picasso here also makes pending image callbacks skip their work.
		this.loggedProfile	= null;
		this.staffProvider	= null;
		this.picasso		= null;

		this.currentStaff		= null;
		this.currentCalendar	= null;
		this.currentDate		= null;
		this.currentWeekRange	= null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		this.loggedProfile	= null;
		this.staffProvider	= null;
		this.picasso		= null;
	}

	@Override
	public void setStaff(final Staff staff) {
		// Only stores the staff; the filter bar and data are refreshed on the next onResume.
		this.currentStaff = staff;

	}

	/**
	 * Fills the filter bar with the staff name, position and picture, using a placeholder image
	 * when the staff has none.
	 */
	private void setStaffFilterContent(final Staff staff) {
		StringBuilder fullName = new StringBuilder();
		fullName.append(staff.firstName).append(" ").append(staff.lastName);
		this.lblStaffName.setText(fullName.toString());
		this.lblStaffPosition.setText(staff.position);


		// Cancel any load still running for this ImageView so a previous staff's picture cannot
		// arrive after this staff is shown.
		this.picasso.cancelRequest(this.imageStaff);
		if (staff.hasPicture()) {
			this.progressStaff.setVisibility(View.VISIBLE);

			// Load and apply the remote picture.
			final ProgressBar progressCtrl = this.progressStaff;
			this.picasso.load(staff.imageRemoteUrl).into(this.imageStaff, new Callback() {
				@Override
				public void onSuccess() {
					// Picasso is set to null in onDestroy and onDetach, so a non-null value here
					// shows the fragment is still attached before the progress bar is touched.
					if (AgendaFragment.this.picasso != null) {
						progressCtrl.setVisibility(View.GONE);
					}
				}

				@Override
				public void onError() {
					if (AgendaFragment.this.picasso != null) {
						progressCtrl.setVisibility(View.GONE);
					}
				}
			});
		}
		else {
			this.imageStaff.setImageResource(R.drawable.pictures_personnel_solo);
			this.progressStaff.setVisibility(View.GONE);
		}
	}

	@Override
	public void invalidate() {
		// Nothing is requested without a staff. onLoading(true) is matched by onLoading(false) in
		// onAppointmentDataChanged.
		if (this.currentStaff != null) {
			if (this.viewEventListener != null) {
				this.viewEventListener.onLoading(true);
			}
			if (this.sharedData != null) {
				this.sharedData.getAppointmentsList(this.currentStaff, this.currentWeekRange);
			}
		}
	}

	@Override
	public void filterStaff(final Staff staff) {
		// If the logged Profile is still null, then the user did not load it yet before filter.
		if (this.loggedProfile != null && staff.staffId != this.loggedProfile.staffId) {
			this.currentStaff = staff;
			// currentStaff is assigned first because both setViewState and invalidate read it.
			this.setViewState(State.Searching);
			this.invalidate();

			this.setStaffFilterContent(this.currentStaff);
			this.filterLayout.setVisibility(View.VISIBLE);

			if (this.viewEventListener != null) {
				this.viewEventListener.onStaffSelectionChanged(this.currentStaff);
			}
		}
	}

	private void updateDate(final Date date) {
		this.setDate(date);

		if (this.currentStaff != null) {
			this.setViewState(State.Searching);
		}

		this.invalidate();

		// Every time we change a date, we keep the first day of the week as reference and display it!
		final DateFormat fmtFirst = new SimpleDateFormat("MMMM d - ", FormatUtils.getDisplayLocale());
		final DateFormat fmtSecond = new SimpleDateFormat("d, yyyy", FormatUtils.getDisplayLocale());
		// The label is built from the week range, giving "<start month> <start day> - <end day>,
		// <end year>"; the month name comes from the start date only.
		final String newDateStr = fmtFirst.format(this.currentWeekRange.start) + "" + fmtSecond.format(this.currentWeekRange.end);
		this.lblCurrentDate.setText(newDateStr);
	}

	/**
	 * The current date really applies to the week in view. This keeps tracks of start/end date
	 * @param date A Date to mark as current. For this view, an entire week will be assigned.
	 */
	@Override
	public void setDate(final Date date) {
		this.currentDate		= date;
		// This week range drives the search, the date label and canShowAppointment.
		this.currentWeekRange	= DateUtils.getWeekRange(this.currentDate);

		// setDate is public and may run before onCreate creates the calendar; in that case only
		// the date and week range are kept, and onCreate syncs the calendar later.
		if (this.currentCalendar != null) {
			this.currentCalendar.setTime(this.currentDate);
		}
	}

	@Override
	protected void onTimeBlockDataChanged(final ArrayList<TimeBlock> data) {
	}

	@Override
	protected void onScheduleDataChanged(final ArrayList<Schedule> data) {
	}

	@Override
	protected void onAppointmentDataChanged(final ArrayList<Appointment> data) {
		// An empty list leaves the agenda entries already added in place and shows the Empty
		// overlay on top of them.
		if (!data.isEmpty()) {
			this.agendaView.clear();

			for(final Appointment appt : data) {
				if (this.canShowAppointment(appt)) {
					this.agendaView.addAppointment(appt);
				}
			}

			this.setViewState(State.Results);
		}
		else {
			this.setViewState(State.Empty);
		}

		if (this.viewEventListener != null) {
			this.viewEventListener.onLoading(false);
		}
	}

	/**
	 * Determine if we can show an Appointment. Currently it will only verify if the Appointment
	 * is inside the current week in view.
	 * @param data An Appointment data to verify.
	 * @return True if it is OK to show it on the view, false if not usable.
	 */
	protected boolean canShowAppointment(final Appointment data) {
		if (data == null) {
			return false;
		}

		// Both bounds are inclusive: an appointment starting exactly at the range start or end is
		// still shown.
		if (data.start.before(this.currentWeekRange.start) || data.start.after(this.currentWeekRange.end)) {
			return false;
		}
		return true;
	}

	public void setScrollPos(final int posX, final int posY) {
		// A negative posY keeps the previously stored position; posX is not used.
		if (posY >= 0) {
			this.scrollPosY = posY;
		}

		// Posting defers the scroll until the view has been laid out; the runnable reads
		// scrollPosY when it runs, not when it is posted.
		this.mainScroll.post(new Runnable() {
			@Override
			public void run() {
				AgendaFragment.this.mainScroll.scrollTo(0, AgendaFragment.this.scrollPosY);
			}
		});
	}

	/**
	 * Class used to keep track of the current listener for the Date navigation (prev and next buttons).
	 */
	private class DateNavigationEventListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final int buttonID = v.getId();
			Date newDate;

			switch (buttonID) {
				case R.id.calendar_nav_button_previous_date:
					// Moving by 7 days keeps the weekday; updateDate then recomputes the week
					// range from the new date.
					AgendaFragment.this.currentCalendar.add(Calendar.DAY_OF_MONTH, -7);
					newDate = AgendaFragment.this.currentCalendar.getTime();
					AgendaFragment.this.updateDate(newDate);
					if (AgendaFragment.this.viewEventListener != null) {
						AgendaFragment.this.viewEventListener.onDateChanged(newDate);
					}

					// Clearing drops the previous week's entries until the new data arrives.
					AgendaFragment.this.agendaView.clear();
					break;

				case R.id.calendar_nav_label_current_date:
					// Show a DatePickerDialog for choosing the date.
					final int year		= AgendaFragment.this.currentCalendar.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, which is the month form DatePickerDialog
					// expects.
					final int month		= AgendaFragment.this.currentCalendar.get(Calendar.MONTH);
					final int day		= AgendaFragment.this.currentCalendar.get(Calendar.DAY_OF_MONTH);
					final CurrentDateEventListener currentDateListener = new CurrentDateEventListener();
					final DatePickerDialog dpd = new DatePickerDialog(getActivity(), currentDateListener, year, month, day);
					dpd.show();
					break;

				case R.id.calendar_nav_button_next_date:
					AgendaFragment.this.currentCalendar.add(Calendar.DAY_OF_MONTH, 7);
					newDate = AgendaFragment.this.currentCalendar.getTime();
					AgendaFragment.this.updateDate(newDate);
					if (AgendaFragment.this.viewEventListener != null) {
						AgendaFragment.this.viewEventListener.onDateChanged(newDate);
					}

					AgendaFragment.this.agendaView.clear();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Class used to keep track of the current date on change.
	 */
	class CurrentDateEventListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// set only changes year, month and day; the time-of-day fields of the calendar stay as
			// they were.
			AgendaFragment.this.currentCalendar.set(year, month, day);

			AgendaFragment.this.updateDate(AgendaFragment.this.currentCalendar.getTime());

			if (AgendaFragment.this.viewEventListener != null) {
				AgendaFragment.this.viewEventListener.onDateChanged(AgendaFragment.this.currentDate);
			}

		}
	}

	class CloseStaffFilterListener implements View.OnClickListener {
		@Override
		public void onClick(View viwe) {
			AgendaFragment.this.filterLayout.setVisibility(View.GONE);
			// Closing the filter returns to the logged profile's staff, so loggedProfile must be
			// set here.
			AgendaFragment.this.currentStaff = AgendaFragment.this.staffProvider.getStaffById(AgendaFragment.this.loggedProfile.staffId);
			AgendaFragment.this.invalidate();
			if (AgendaFragment.this.viewEventListener != null) {
				AgendaFragment.this.viewEventListener.onStaffSelectionChanged(AgendaFragment.this.currentStaff);
			}
		}
	}


	enum State {
		Empty,
		Searching,
		Results
	}

	/**
	 * Shows the overlay with a searching or empty message, worded for the logged staff or for
	 * another staff by first name; Results hides the overlay.
	 */
	private void setViewState(final State state) {
		switch (state) {
			case Empty:
				// currentStaff must be non-null for every state except Results; emptyMessageStaff
				// is a format string that takes the staff first name.
				if (this.loggedProfile != null && this.loggedProfile.staffId == this.currentStaff.staffId) {
					this.entryMessage.setText(this.emptyMessageSelf);
				}
				else {
					this.entryMessage.setText(String.format(this.emptyMessageStaff, this.currentStaff.firstName));
				}
				this.entryInstruction.setText(this.emptyInstruction);
				this.entryEmpty.setVisibility(View.VISIBLE);
				break;
			case Searching:
				if (this.loggedProfile != null && this.loggedProfile.staffId == this.currentStaff.staffId) {
					this.entryMessage.setText(this.searchingMessageSelf);
				}
				else {
					this.entryMessage.setText(String.format(this.searchingMessageStaff, this.currentStaff.firstName));
				}
				this.entryInstruction.setText(this.searchingInstruction);
				this.entryEmpty.setVisibility(View.VISIBLE);
				break;
			case Results:
			default:
				this.entryEmpty.setVisibility(View.GONE);
				break;
		}
	}

}
