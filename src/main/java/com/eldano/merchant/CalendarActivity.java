/*
 * Hosts the merchant calendar screen, which swaps one of four calendar fragments (agenda, day,
 * week, month) into a shared content frame and routes their callbacks to appointment and
 * time-block actions. Startup combines the user's persisted calendar mode, intent extras and saved
 * instance state into the current view, date and staff. In onResume the activity registers for
 * staff and appointment events, requests fresh data and selects the current view in the action-bar
 * list; onPause unregisters them. Staff list updates fill a personnel submenu whose item ids index
 * a parallel list. Taps on appointments, time blocks or empty calendar spans open option dialogs,
 * confirmation prompts or the editing activities.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.eldano.dal.AlertProvider;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.SharedData;
import com.eldano.dal.SharedDataEvents;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.calendar.AgendaFragment;
import com.eldano.merchant.calendar.CalendarEvents;
import com.eldano.merchant.calendar.CalendarFragment;
import com.eldano.merchant.calendar.CalendarModel;
import com.eldano.merchant.calendar.DayFragment;
import com.eldano.merchant.calendar.MonthFragment;
import com.eldano.merchant.calendar.WeekFragment;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentResult;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.model.Staff;
import com.eldano.model.StaffResult;
import com.eldano.model.TimeBlock;
import com.eldano.ui.SpinnerNavigationAdapter;
import com.eldano.utils.DateUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarActivity extends EldanoActivity
								implements ActionBar.OnNavigationListener, CalendarEvents.ViewListener, 
										SharedDataEvents.AppointmentsListener {

	/**
	 * Log tag used for this activity's warning, error and debug messages.
	 */
	private static final String TAG = "CalendarActivity";
	
	public static final int LAYOUT_ID = R.layout.calendar_activity;

	/**
	 * View-state codes; the values 0 to 3 double as positions in the action-bar navigation list,
	 * so they must stay in the same order as RES_NAVIGATION and the calendar_modes array.
	 */
	public static final int STATE_INVALID = -1;
	public static final int STATE_AGENDA = 0;
	public static final int STATE_DAY = 1;
	public static final int STATE_WEEK = 2;
	public static final int STATE_MONTH = 3;
	
	/**
	 * Intent extra keys read in onCreate: a serializable Date to open on and one of the STATE_
	 * codes.
	 */
	public static final String INTENT_INITIAL_DATE = "initialDate";
	public static final String INTENT_VIEW_STATE = "viewState";
	public static final String INTENT_FOCUS_ON_APPOINTMENT = "focusOnAppointment";
	
	/**
	 * Navigation icons indexed by view state: agenda, day, week, month.
	 */
	private static final int[] RES_NAVIGATION = new int[] {
		R.drawable.calendar_list_b,
		R.drawable.calendar_day_b,
		R.drawable.calendar_week_b,
		R.drawable.calendar_month_b
	};

	// Menu
	private MenuItem menuPersonnel;
	/**
	 * Shown for a selected time block in onTimeBlockClicked and hidden again by onCalendarClicked;
	 * all three menu fields are null until onCreateOptionsMenu runs.
	 */
	private MenuItem menuCancelEvent;
	private MenuItem menuDuplicateEvent;
	
	// Data
	private boolean isExecutionReady;
    /**
     * Flipped to true only at the end of onCreate and reported through isExecutionReady().
     */
    private EldanoApp eldanoApp;;
    private Profile profile;
    private SharedData sharedData;
    private EldanoDataProvider dataProvider;
    private ClientProvider clientProvider;
    private ServiceProvider serviceProvider;
    private AlertProvider alertProvider;
    private Staff selectedStaff;
	/**
	 * Latest staff list from the provider; while it is empty, navigation selections are ignored.
	 */
	private ArrayList<Staff> listStaff;
	/**
	 * Staff shown in the personnel submenu, in the same order as the submenu item ids
	 * 0..staffMenuLength-1, so an item id is its index here.
	 */
	private ArrayList<Staff> listStaffMenu;
	/**
	 * Date the calendar views are centred on; fragments report changes through onDateChanged and
	 * the day-jump callbacks.
	 */
	private Date currentDate;
	private StaffEventListener staffEventListener; 
	private int currentState;
	/**
	 * View to return to on Back after onCalendarClicked jumped into day view, or STATE_INVALID
	 * when Back should leave the activity.
	 */
	private int previousState;
	/**
	 * Count of items added to the personnel submenu; ids at or above it are not staff entries.
	 */
	private int staffMenuLength;
	/**
	 * At most one of selectedAppointment and selectedTimeBlock is set; each click handler clears
	 * the other so the delete menu item acts on a single target.
	 */
	private Appointment selectedAppointment;
	private TimeBlock selectedTimeBlock;
	
	// UI 
	private AgendaFragment agendaFragment;
	private DayFragment dayFragment;
	private WeekFragment weekFragment;
	private MonthFragment monthFragment;
	/**
	 * The fragment currently placed in the content frame; null until the first successful
	 * updateView.
	 */
	private CalendarFragment contentFragment;
	private TipsDialog dialogTips;
	private FeedbackDialog dialogFeedback;
	private SpinnerNavigationAdapter viewModeAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
// base setup		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The indeterminate-progress window feature is requested first because Android only
		// accepts window features before content is added.
		super.onCreate(savedInstanceState);
		
		setContentView(LAYOUT_ID);
		
		// Data must be initialised before the UI and before the intent and saved-state overrides
		// below, since those overwrite the defaults set there.
		initializeData(savedInstanceState);
		initializeUi(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			Date date = (Date) bundle.getSerializable(INTENT_INITIAL_DATE);
			if(date != null)
				currentDate = date;
			
			// Falls back to the persisted mode when the extra is absent; any value outside the
			// four STATE_ codes is logged and ignored.
			int requestedState = bundle.getInt(INTENT_VIEW_STATE, currentState);
			switch(requestedState) {
			case STATE_DAY:
			case STATE_WEEK:
			case STATE_MONTH:
			case STATE_AGENDA:
				break;
			default:
				Log.e(TAG, "CalendarActivity intent's has an invalid view state :" + requestedState);
				requestedState = currentState;
				break;
			}
			if(currentState != requestedState) {
				currentState = requestedState;
			}
		}
		
// restore persisted state
		if(savedInstanceState != null)
		{
			// Saved instance state is applied after the intent, so after a recreation the restored
			// view, date and staff win over the original intent extras.
			currentState = savedInstanceState.getInt("currentState");
			previousState = savedInstanceState.getInt("previousState");
			currentDate = new Date(savedInstanceState.getLong("currentDate"));
			selectedStaff = savedInstanceState.getParcelable("selectedStaff");
		}

// safeties
		if(selectedStaff == null)
			selectedStaff = dataProvider.getStaff().getStaffById(profile.staffId);
		
		isExecutionReady = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("currentState", currentState);
		outState.putInt("previousState", previousState);
		// The date is stored as epoch milliseconds and rebuilt with new Date(long) in onCreate;
		// currentDate is expected to be non-null here.
		outState.putLong("currentDate", currentDate.getTime());
		if(selectedStaff != null)
			outState.putParcelable("selectedStaff", selectedStaff);
	}

	/**
	 * Caches the application's providers and sets defaults: today as the date, the user's
	 * persisted calendar mode as the view, and no previous view for Back to return to.
	 */
	private void initializeData(Bundle savedInstanceState)
    {
    	eldanoApp = (EldanoApp) getApplication();
    	profile = eldanoApp.getSession().getProfile();
    	sharedData = eldanoApp.getSharedData();
    	dataProvider = eldanoApp.getDataProvider();
    	clientProvider = eldanoApp.getDataProvider().getClient();
    	serviceProvider = eldanoApp.getDataProvider().getService();
    	alertProvider = eldanoApp.getDataProvider().getAlert();
		Calendar aux = Calendar.getInstance();
		currentDate = aux.getTime();
    	
    	UserPersistence userPersistence = eldanoApp.getUserPersistence(profile.userId);
		currentState = userPersistence.getCalendarMode();
		previousState = STATE_INVALID;
		
		listStaff = new ArrayList<Staff>();
		listStaffMenu = new ArrayList<Staff>();
		staffEventListener = new StaffEventListener();
    }
	
    /**
     * Builds the navigation adapter, configures the action bar, and prepares one fragment per view
     * mode, wiring each back to this activity as its view listener.
     */
    private void initializeUi(Bundle savedInstanceState)
    {
    	// initializes the action bar
    	viewModeAdapter = new SpinnerNavigationAdapter(getApplicationContext(), R.array.calendar_modes, RES_NAVIGATION);
    	boolean isMainMenu = isTopMenuActivity();
    	
    	ActionBar mActionBar = getSupportActionBar();
    	mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(isMainMenu == false);
		// The action bar stays hidden until onCreateOptionsMenu has built the menu, then it is
		// shown there.
		mActionBar.hide();
        if(isMainMenu) {
        	mActionBar.setIcon(R.drawable.ic_calendar_menu);
        } else {
        	mActionBar.setIcon(R.drawable.ic_calendar);
        }
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
		// Only the view that was on screen before a recreation has a live fragment under the
		// "frameContent" tag; reusing it avoids a duplicate, while the other three views get fresh
		// instances. Without saved state the value stays -1 and all four are new.
		int savedState = -1;
		if(savedInstanceState != null) {
			savedState = savedInstanceState.getInt("currentState");
		}
		
    	// initializes the fragments
		if(savedState == STATE_AGENDA)
			agendaFragment = (AgendaFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
		else
			agendaFragment = new AgendaFragment();
		
		if(savedState == STATE_DAY)
			dayFragment = (DayFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
		else 
			dayFragment = new DayFragment();
		
		if(savedState == STATE_WEEK)
			weekFragment = (WeekFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
		else 
			weekFragment = new WeekFragment();
		
		if(savedState == STATE_MONTH)
			monthFragment = (MonthFragment) getSupportFragmentManager().findFragmentByTag("frameContent");
		else 
			monthFragment = new MonthFragment();
		
		agendaFragment.setViewListener(this);
		dayFragment.setViewListener(this);
		weekFragment.setViewListener(this);
		monthFragment.setViewListener(this);
		
		dialogFeedback = new FeedbackDialog();
		dialogTips = new TipsDialog();
		dialogTips.setMode(TipsDialog.Mode.CalendarEnter);
		dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_calendar_enter));

    }

    /**
     * Menu items are found once and stored so later callbacks can toggle them; the personnel,
     * delete and duplicate entries start hidden and updateStaffMenu may reveal the personnel entry
     * if staff are already loaded.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.calendar, menu);
		
		menuPersonnel = menu.findItem(R.id.subitem_filter_personnel);
		menuPersonnel.setVisible(false);
		
		menuCancelEvent = menu.findItem(R.id.subitem_event_delete);
		menuCancelEvent.setVisible(false);
		
		menuDuplicateEvent = menu.findItem(R.id.subitem_event_duplicate);
		menuDuplicateEvent.setVisible(false);
		
		updateStaffMenu();
		
		getSupportActionBar().show();
		return super.onCreateOptionsMenu(menu);
	}
 
    /**
     * Fixed menu ids are handled by the switch; any other id is assumed to come from the personnel
     * submenu, whose items use ids 0 and up.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		
		switch(item.getItemId())
    	{
		// listener to the action bar buttons 
    	case android.R.id.home:
    		if(isTopMenuActivity())
			{
				toggle();
			}
			else 
			{
		    	finish();
		    	overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
			success = true;
    		break;
		case R.id.item_more_options:
			success = true;
			break;
		case R.id.item_filter_personnel:
			success = true;
			break;
		case R.id.subitem_options_feedback:
			showFeedback();
			success = true;
			break;
		case R.id.item_add_appointment:
			Date eventDefaultDate = getEventDefaultDate();
			showAppointment(null, eventDefaultDate);
			// The add button is disabled so a second tap cannot launch another editor before this
			// one opens; onPause re-enables it.
			findViewById(R.id.item_add_appointment).setEnabled(false);
			success = true;
			break;
		case R.id.subitem_event_add_timeblock:
			showTimeBlock(null, currentDate);
			success = true;
			break;
		case R.id.subitem_event_duplicate:
			if(selectedAppointment != null)
				duplicateAppointment(selectedAppointment);
			success = true;
			break;
		case R.id.subitem_event_delete:
			if(selectedAppointment != null) {
				cancelAppointment(selectedAppointment);
			} else if(selectedTimeBlock != null) {
				deleteTimeBlock(selectedTimeBlock);
			}
			success = true;
			break;
		case R.id.subitem_options_help:
			showHelp();
			success = true;
			break;
		default:
			processStaffSelectionChange(item);
			success = true;
			break;
    	}
		
		return success;
	}
    
    /**
     * Shows the fragment for requestedState with the current date and staff, then persists the
     * mode for this user. Values outside STATE_AGENDA..STATE_MONTH are ignored and leave
     * currentState unchanged.
     */
    private void updateView(int requestedState) {
		if(requestedState < STATE_AGENDA || requestedState > STATE_MONTH)
			return;
		
		currentState = requestedState;
		
		// The progress spinner is turned on here; fragments can turn it off through
		// onLoading(false).
		setSupportProgressBarIndeterminateVisibility(true);
		
		switch(currentState) {
		case STATE_AGENDA:
			contentFragment = agendaFragment;
			contentFragment.setDate(currentDate);
			contentFragment.setStaff(selectedStaff);
			contentFragment.setViewListener(this);
			replaceContentView(R.layout.calendar_fragment_agenda, contentFragment);
			break;
		case STATE_DAY:
			contentFragment = dayFragment;;
			contentFragment.setDate(currentDate);
			contentFragment.setStaff(selectedStaff);
			contentFragment.setViewListener(this);
			replaceContentView(R.layout.calendar_fragment_day, contentFragment);
			break;
		case STATE_WEEK:
			contentFragment = weekFragment;
			contentFragment.setDate(currentDate);
			contentFragment.setStaff(selectedStaff);
			contentFragment.setViewListener(this);
			replaceContentView(R.layout.calendar_fragment_week, contentFragment);
			break;
		case STATE_MONTH:
			contentFragment = monthFragment;
			contentFragment.setDate(currentDate);
			contentFragment.setStaff(selectedStaff);
			contentFragment.setViewListener(this);
			replaceContentView(R.layout.calendar_fragment_month, contentFragment);
			break;
		}
		
		// invalidate() asks the newly placed fragment to refresh for the date and staff just set.
		if(contentFragment != null) {
			contentFragment.invalidate();
			
			UserPersistence userPersistence = eldanoApp.getUserPersistence(profile.userId);
			userPersistence.setCalendarMode(currentState);
		}
	}

	/**
	 * Called by the action bar when a view mode is chosen, including selections made in code
	 * through setSelectedNavigationItem; itemPosition equals a STATE_ code. Before any staff list
	 * has arrived, it returns false and leaves the view unchanged.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		boolean success = false;
		// only once the staff list has been loaded
		if(listStaff.size() != 0) {
			if(currentState != itemPosition) {
				updateView(itemPosition);
			}
	    	Log.d(TAG, String.format("onNavigationItemSelected with %d", itemPosition));
	    	
	    	String screenName = "Calendar";
			switch (itemPosition) {
			case STATE_AGENDA:
				screenName = "Calendar - Agenda";
				break;
			case STATE_DAY:
				screenName = "Calendar - Day";
				break;
			case STATE_WEEK:
				screenName = "Calendar - Week";
				break;
			case STATE_MONTH:
				screenName = "Calendar - Month";
				break;
			}
			
			// Sends an analytics screen view named after the chosen mode, for example position 2
			// gives "Calendar - Week"; unknown positions fall back to "Calendar".
			Tracker mTracker = EasyTracker.getInstance(this);
			mTracker.set("&cd", screenName);
			mTracker.send(MapBuilder.createAppView().build());
			
			success = true;
		}
		return success;
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Listener registration here is paired with unregistration in onPause, so events are only
		// delivered while the activity is in the foreground.
		dataProvider.getStaff().registerStaffOperationListener(staffEventListener);
		sharedData.registerAppointmentsListener(this);
		
		// Refresh requests for clients, services and staff; the staff reply arrives through
		// StaffEventListener.onStaffListChanged.
		clientProvider.getClientList(true);
		serviceProvider.getServiceList(false);
		
		dataProvider.getStaff().getStaffList(false);
		if(selectedStaff == null) {
			selectedStaff = dataProvider.getStaff().getStaffById(profile.staffId);
		}
		
		updateView(currentState);
		
    	ActionBar mActionBar = getSupportActionBar();
    	// Attaching the callbacks and selecting currentState routes through
    	// onNavigationItemSelected, which only switches views once the staff list is loaded.
    	mActionBar.setListNavigationCallbacks(viewModeAdapter, this);
		mActionBar.setSelectedNavigationItem(currentState);
		
		// The "tips" tag check prevents a second tips dialog when one survived a recreation; the
		// dialog also stays hidden once the user's persistence records it as shown.
		Fragment popup = getSupportFragmentManager().findFragmentByTag("tips");
		if(popup == null)
		{
			Profile profile = eldanoApp.getSession().getProfile();
			UserPersistence userPersistence = eldanoApp.getUserPersistence(profile.userId);
			if(userPersistence.getTipDisplayedCalendar() == true) {
				// do nothing
			} else if(dialogTips.isAdded() == false) {
				dialogTips.show(getSupportFragmentManager(), "tips");
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// reset add appointment lock
		View button = findViewById(R.id.item_add_appointment);
		if(button != null)
			button.setEnabled(true);
		
		dataProvider.getStaff().unregisterStaffOperationListener(staffEventListener);
		sharedData.unregisterAppointmentsListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		eldanoApp = null;
		sharedData = null;
		dataProvider = null;
		serviceProvider = null;
		alertProvider = null;
		currentDate = null;
		selectedStaff = null;
		
		if(listStaff != null) {
			listStaff.clear();
			listStaff = null;
		}
		
		if(listStaffMenu != null) {
			listStaffMenu.clear();
			listStaffMenu = null;
		}
		
		staffEventListener = null;
		
		if(viewModeAdapter != null) {
			viewModeAdapter.destroy();
			viewModeAdapter = null;
		}
		
		menuPersonnel = null;
		menuCancelEvent = null;
		menuDuplicateEvent = null;

		contentFragment = null;
		
		agendaFragment = null;
		dayFragment = null;
		weekFragment = null;
		monthFragment = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * If onCalendarClicked jumped into day view, Back restores the earlier mode and clears the
     * marker; otherwise the activity closes, with an animation chosen by whether it was opened
     * from the top menu.
     */
    @Override
	public void onBackPressed() {
    	
    	if(previousState != STATE_INVALID)
    	{
    		ActionBar mActionBar = getSupportActionBar();
    		mActionBar.setSelectedNavigationItem(previousState);
    		previousState = STATE_INVALID;    		
    	}
    	else
		{
    		boolean isMainMenu = isTopMenuActivity();
  
        	super.onBackPressed();
        	
			if(isMainMenu)
    		{
	    		overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
	    	}
	    	else 
	    	{
		    	overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	    	}
    	}
    }
	
	/**
	 * Maps a submenu click to a staff member by using the item id as an index into listStaffMenu,
	 * then asks the visible fragment to filter by that staff.
	 */
	private void processStaffSelectionChange(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId >= staffMenuLength) {        		
    		Log.w(TAG, "processStaffSelectionChange: Not sure what happened but the user hasn't clicked on a staff.");
    	} else {
			selectedStaff = listStaffMenu.get(itemId);
			contentFragment.filterStaff(selectedStaff);
    	}
	}
	
	/**
	 * Rebuilds the personnel submenu from listStaff, leaving out the logged-in staff member.
	 * Example: with staff A (logged in), B and C, items B and C get ids 0 and 1, listStaffMenu
	 * becomes [B, C] and staffMenuLength ends at 2. Does nothing until the options menu exists.
	 */
	private void updateStaffMenu()
	{	
		if(menuPersonnel != null)
		{
			staffMenuLength = 0;
			SubMenu subMenu = menuPersonnel.getSubMenu();
			
			subMenu.clear();
			// menu item ids restart at 0, so the backing list restarts too
			listStaffMenu.clear();
			EldanoApp app = (EldanoApp) getApplication();
			Profile loggedProfile = app.getSession().getProfile();
			for(Staff s : listStaff)
			{
				if(loggedProfile.staffId != s.staffId)
				{
					String staffName = s.firstName + " " + s.lastName;
					subMenu.add(Menu.NONE, staffMenuLength++, Menu.NONE, staffName);
					listStaffMenu.add(s);
				}
			}
			
			// The menu is revealed only when listStaff holds more than one member; it is never
			// hidden again here.
			if(listStaff.size() > 1) {
				menuPersonnel.setVisible(true);
			}
		}
	}
	
	@Override
	public void onDateChanged(Date date) {
		currentDate = date;
	}
	
	/**
	 * Setting the navigation item to STATE_DAY routes through onNavigationItemSelected, which
	 * redraws with the date stored just before.
	 */
	@Override
	public void onDayOfWeekPressed(Date date) {
		currentDate = date;
		// switch to day view
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setSelectedNavigationItem(STATE_DAY);
	}
	
	@Override
	public void onDayOfMonthPressed(Date date) {
		currentDate = date;
		// switch to day view
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setSelectedNavigationItem(STATE_DAY);
	}

	/**
	 * A plain click and a long click behave the same; both record the selection and open the
	 * options dialog.
	 */
	@Override
	public void onAppointmentClicked(Appointment appointment) {
		selectedAppointment = appointment;
		selectedTimeBlock = null;
		
		onAppointmentLongClicked(appointment);
	}
	
	/**
	 * Builds the option list from the appointment's status. The order of each list must match the
	 * which indexes in AppointmentClickListener: four entries starting with approve for
	 * pending-type states, three starting with edit for approved, ongoing or no-show, and a single
	 * details entry otherwise.
	 */
	@Override
	public void onAppointmentLongClicked(Appointment appointment) {
		String[] options;
		
		selectedAppointment = appointment;
		selectedTimeBlock = null;
		
		switch(appointment.appointmentStatus) {
		case Requested:
		case ClientPending:
		case Rescheduled:
		case Conflict:
			// all options
			options = new String[] {
						getString(R.string.calendar_dialog_appointment_options_approve),
						getString(R.string.calendar_dialog_appointment_options_edit),
						getString(R.string.calendar_dialog_appointment_options_duplicate),
						getString(R.string.calendar_dialog_appointment_options_cancel)
					};
			break;
		case Approved:
		case OnGoing:
		case NoShow:
			// no approve option
			options = new String[] {
					getString(R.string.calendar_dialog_appointment_options_edit),
					getString(R.string.calendar_dialog_appointment_options_duplicate),
					getString(R.string.calendar_dialog_appointment_options_cancel)
				};
			break;
		default:
			// only details
			options = new String[] {
					getString(R.string.calendar_dialog_appointment_options_details)
				};
		}
		
		// Past appointments and the details-only case skip the dialog and open the appointment
		// directly.
		if(appointment.isPast() == true || options.length == 1) {
			// past appointment or details only, show details right away
			showAppointment(appointment, null);
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.calendar_dialog_appointment_title);
			dialog.setItems(options, new AppointmentClickListener(appointment));
			
			Dialog alert = dialog.create();
			alert.show();
		}
	}
	
	/**
	 * Reveals the delete menu item for the clicked block before showing the same dialog a long
	 * click would.
	 */
	@Override
	public void onTimeBlockClicked(TimeBlock timeBlock) {
		selectedTimeBlock = timeBlock;
		selectedAppointment = null;
		
		menuCancelEvent.setVisible(true);
		
		onTimeBlockLongClicked(timeBlock);
	}
	
	@Override
	public void onTimeBlockLongClicked(TimeBlock timeBlock) {
		selectedTimeBlock = timeBlock;
		selectedAppointment = null;
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.calendar_dialog_timeblock_title);
		dialog.setItems(R.array.calendar_dialog_timeblock_options, new TimeBlockClickListener(timeBlock));
		
		Dialog alert = dialog.create();
		alert.show();
	}
	
	/**
	 * Tapping an empty span moves the date to the span start. From agenda or month view it
	 * remembers the old mode for Back and jumps to day view; in day or week view it only hides the
	 * event menu items because nothing is selected.
	 */
	@Override
	public void onCalendarClicked(CalendarModel.Span span) {
		selectedTimeBlock = null;
		selectedAppointment = null;
		
		currentDate = span.range.start;
		
		if(currentState != STATE_DAY && currentState != STATE_WEEK) {
			previousState = currentState;
			
			ActionBar mActionBar = getSupportActionBar();
			mActionBar.setSelectedNavigationItem(STATE_DAY);
		} else {
			menuCancelEvent.setVisible(false);
			menuDuplicateEvent.setVisible(false);
		}
	}
	
	/**
	 * Offers a choice of new event types at the span start; EventClickListener expects index 0 for
	 * a time block and 1 for an appointment, matching the order of calendar_menu_event_options.
	 */
	@Override
	public void onCalendarLongClicked(CalendarModel.Span span) {
		selectedTimeBlock = null;
		selectedAppointment = null;
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.calendar_menu_event_title);
		dialog.setItems(R.array.calendar_menu_event_options, new EventClickListener(span.range.start));
		
		Dialog alert = dialog.create();
		alert.show();
	}
	
	@Override
	public void onStaffSelectionChanged(Staff staff) {
		selectedStaff = staff;
	}
	
	@Override
	public void onLoading(boolean loading) {
		setSupportProgressBarIndeterminateVisibility(loading);
	}
	
	@Override
	public MenuState getMenuState() {
		return MenuState.Calendar;
	}
	
	@Override
	public boolean isExecutionReady() {
		return isExecutionReady;
	}
	
// Listeners
	class StaffEventListener implements StaffProviderEvents.OperationListener {
		
		@Override
		public void onStaffOperationComplete(StaffResult result) 
		{
			
		}

		/**
		 * An empty list is logged and otherwise ignored, so a previous non-empty list stays in
		 * use. A non-empty list is copied, which also unlocks onNavigationItemSelected, and the
		 * personnel menu is rebuilt.
		 */
		@Override
		public void onStaffListChanged(ArrayList<Staff> list) {
			if(list.isEmpty() == true) {
				Log.e(TAG, "onStaffListChanged: Something's wrong as the staff list is empty.");
			} else {
				listStaff = new ArrayList<Staff>(list);	
		
				// initialize staff only when empty
				if(selectedStaff == null)
				{
					if(profile == null)
						selectedStaff = listStaff.get(0);
					else
						selectedStaff = dataProvider.getStaff().getStaffById(profile.staffId);
					
			    	ActionBar mActionBar = getSupportActionBar();
					mActionBar.setSelectedNavigationItem(currentState);
				}
				
				updateStaffMenu();
			}
		}

		@Override
		public void onStaffServiceListChanged(Staff staff, ArrayList<Service> list) {
			
		}
	}
	
	/**
	 * Runs the action chosen in the appointment options dialog. The status branches repeat those
	 * in onAppointmentLongClicked, so which refers to the same entry the user saw; a past
	 * appointment always opens details.
	 */
	class AppointmentClickListener implements DialogInterface.OnClickListener {
		private Appointment appointment;
		
		public AppointmentClickListener(Appointment a) {
			appointment = a;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(appointment.isPast()) {
				showAppointment(appointment, null);
			} else {
				
				switch(appointment.appointmentStatus) {
				case Requested:
				case ClientPending:
				case Rescheduled:
				case Conflict:
					switch(which) {
					case 0:
						approveAppointment(appointment);
						break;
					case 1:
						showAppointment(appointment, null);
						break;
					case 2:
						duplicateAppointment(appointment);
						break;
					case 3:
						cancelAppointment(appointment);
						break;
		    	    }
					break;
				case Approved:
				case OnGoing:
				case NoShow:
					switch(which) {
					case 0:
						showAppointment(appointment, null);
						break;
					case 1:
						duplicateAppointment(appointment);
						break;
					case 2:
						cancelAppointment(appointment);
						break;
		    	    }
					break;
				default:
					showAppointment(appointment, null);
				}
			}
		}
	}
	
	/**
	 * Handles the Yes/No buttons of the approval confirmation. Yes approves through SharedData and
	 * redraws the visible fragment; No or any other button shows a warning toast that the approval
	 * was discarded.
	 */
	class ApproveClickListener implements DialogInterface.OnClickListener {
		private Appointment appointment;
		
		public ApproveClickListener(Appointment a) {
			appointment = a;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
	        case DialogInterface.BUTTON_POSITIVE:
	        	sharedData.approveAppointment(appointment);
	        	contentFragment.invalidate();
	        	break;
	        case DialogInterface.BUTTON_NEGATIVE:
	        default:
	        	String message = eldanoApp.getString(R.string.appointment_confirmation_approve_discard);
	        	eldanoApp.toastWarning(message, Toast.LENGTH_LONG);
	            break;
	        }
		}
	}
	
	/**
	 * Same pattern as ApproveClickListener, but Yes cancels the appointment through SharedData.
	 */
	class CancelClickListener implements DialogInterface.OnClickListener {
		private Appointment appointment;
		
		public CancelClickListener(Appointment a) {
			appointment = a;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
	        case DialogInterface.BUTTON_POSITIVE:
	        	sharedData.cancelAppointment(appointment);
	        	contentFragment.invalidate();
	        	break;
	        case DialogInterface.BUTTON_NEGATIVE:
	        default:
	        	String message = eldanoApp.getString(R.string.appointment_confirmation_cancel_discard);
	        	eldanoApp.toastWarning(message, Toast.LENGTH_LONG);
	            break;
	        }
		}
	}
	
	/**
	 * Index 0 edits the time block and index 1 deletes it, following the order of
	 * calendar_dialog_timeblock_options.
	 */
	class TimeBlockClickListener implements DialogInterface.OnClickListener {
		private TimeBlock timeBlock;
		
		public TimeBlockClickListener(TimeBlock b) {
			timeBlock = b;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case 0:
				showTimeBlock(timeBlock, null);
				break;
			case 1:
				deleteTimeBlock(timeBlock);
				break;
			}
		}
	}
	
	
	class EventClickListener implements DialogInterface.OnClickListener {
		private Date initialDate;
		
		public EventClickListener(Date d) {
			initialDate = d;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case 0:
				showTimeBlock(null, initialDate);
				break;
			case 1:
				showAppointment(null, initialDate);
				break;
			}
		}
	}
	
	/**
	 * Only requested, client-pending, rescheduled or conflict appointments reach the confirmation
	 * dialog; the other statuses get a failure toast that names why approval cannot go ahead.
	 */
	private void approveAppointment(Appointment appointment) {
		switch(appointment.appointmentStatus) {
		case Requested:
		case ClientPending:
		case Rescheduled:
		case Conflict:
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			DialogInterface.OnClickListener listener = new ApproveClickListener(appointment);
			
			dialog.setTitle(getString(R.string.appointment_confirmation_approve));
			dialog.setMessage(getString(R.string.appointment_confirmation_approve_message));
			dialog.setNegativeButton(R.string.common_button_no, listener);
			dialog.setPositiveButton(R.string.common_button_yes, listener);
			
			Dialog alert = dialog.create();
			alert.show();
			break;
		case Closed:
			eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_approval_already_done), Toast.LENGTH_LONG);
			break;
		case Approved:
			eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_approval_already_approved), Toast.LENGTH_LONG);
			break;
		case Cancelled:
		case ClientCancelled:
			eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_approval_already_cancelled), Toast.LENGTH_LONG);
			break;
		default:
			eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_approval_invalid_state), Toast.LENGTH_LONG);
			break;
		}
	}
	
	/**
	 * A null appointment opens the editor for a new one starting at initDate; otherwise the
	 * existing appointment is passed in. New items open with the modal animation and existing ones
	 * slide in from the side.
	 */
	private void showAppointment(Appointment appointment, Date initDate) {
		Intent i = new Intent(this, AppointmentActivity.class);

		boolean isNewItem = (appointment == null);

		i.putExtra(AppointmentActivity.INTENT_NEW, isNewItem);
		i.putExtra("staff", selectedStaff);
		
		if(appointment == null)
		{
			i.putExtra("initDate", initDate);
		}
		else 
		{
			i.putExtra("appointment", appointment);
		}
		startActivity(i);
		
		if(isNewItem)
			overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
		else
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	/**
	 * Opens the editor in new-item mode, passing the source appointment and its start time as the
	 * starting date.
	 */
	private void duplicateAppointment(Appointment appointment) {
		Intent i = new Intent(this, AppointmentActivity.class);
		i.putExtra(AppointmentActivity.INTENT_NEW, true);
		i.putExtra("appointment", appointment);
		i.putExtra("initDate", appointment.start);
		startActivity(i);
		
		overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
	}
	
	/**
	 * Cancellation is offered for every active status, which unlike approval includes approved,
	 * ongoing and no-show; closed or already cancelled appointments get a specific failure toast
	 * and any other status gets a generic one.
	 */
	private void cancelAppointment(Appointment appointment) {
		switch(appointment.appointmentStatus) {
		case Requested:
		case ClientPending:
		case Approved:
		case OnGoing:
		case NoShow:
		case Rescheduled:
		case Conflict:
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			DialogInterface.OnClickListener listener = new CancelClickListener(appointment);
			
			dialog.setTitle(getString(R.string.appointment_confirmation_cancel));
			dialog.setMessage(getString(R.string.appointment_confirmation_cancel_message));
			dialog.setNegativeButton(R.string.common_button_no, listener);
			dialog.setPositiveButton(R.string.common_button_yes, listener);
			
			Dialog alert = dialog.create();
			alert.show();
			break;
		case Closed:
			eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_cancel_already_done), Toast.LENGTH_LONG);
			break;
		case Cancelled:
		case ClientCancelled:
			eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_cancel_already_cancelled), Toast.LENGTH_LONG);
			break;
		default:
			eldanoApp.toastFailure(eldanoApp.getString(R.string.appointment_error_cancel_invalid_state), Toast.LENGTH_LONG);
			break;
		}
	}
	
	private void showFeedback() {
		dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {
			@Override
			public void onFeedbackGathered(Feedback feedback) {
				// Tags the feedback with the visible fragment and a view-state string such as
				// "StaffId: 5/ Date: " followed by the current date, so the report records where
				// the user was.
				feedback.uiPath = "CalendarActivity/" + contentFragment.toString();
				String viewState = "";
				viewState += "StaffId: " + (selectedStaff != null ? selectedStaff.staffId : "") + "/ ";
				viewState += "Date: " + currentDate.toString();
				feedback.viewState = viewState;

		    	EldanoDataProvider dataProvider = eldanoApp.getDataProvider();
		    	FeedbackProvider feedbackProvider = dataProvider.getFeedback();
		    	feedbackProvider.sendFeedback(feedback);
				}
			});
		dialogFeedback.show(getSupportFragmentManager(), "feedback");
	}
	
	private void showHelp() {
		HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.Calendar);
	}
	
	/**
	 * Mirrors showAppointment for time blocks: null means a new block starting at initDate,
	 * otherwise the block is edited.
	 */
	private void showTimeBlock(TimeBlock timeBlock, Date initDate) {
		Intent i = new Intent(this, TimeBlockActivity.class);
		
		boolean isNewItem = (timeBlock == null);

		i.putExtra("isNewTimeBlock", isNewItem);
		if(timeBlock == null)
		{
			i.putExtra("initDate", initDate);
		}
		else 
		{
			i.putExtra("timeBlock", timeBlock);
		}
		
		startActivity(i);
		
		if(isNewItem)
			overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
		else
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	private void deleteTimeBlock(TimeBlock timeBlock) {
		sharedData.deleteTimeBlock(timeBlock);
	}
	
	/**
	 * In day and week views a new appointment defaults to the shown date. In agenda (week range)
	 * and month (month range) views, now is used if it falls inside the range; otherwise the
	 * nearer edge of the range is used, keeping the current hour and minute. Example: viewing a
	 * past month at 14:30 gives that range's end date at 14:30.
	 */
	private Date getEventDefaultDate() {
		Date date;
        Calendar calendar = Calendar.getInstance();
    	Date now = calendar.getTime();
    	calendar.setTime(now);
    	int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
    	int currentMinute = calendar.get(Calendar.MINUTE);
    	
		switch(currentState) {
		case STATE_AGENDA:
		case STATE_MONTH:
			DateUtils.DateRange range;
			if(currentState == STATE_MONTH) {
				range = DateUtils.getMonthRange(currentDate);
			} else {
				range = DateUtils.getWeekRange(currentDate);
			}
			if(now.after(range.end)) {
				calendar.setTime(range.end);
				calendar.set(Calendar.HOUR_OF_DAY, currentHour);
				calendar.set(Calendar.MINUTE, currentMinute);
				date = calendar.getTime();
			} else if(now.before(range.start)) {
				calendar.setTime(range.start);
				calendar.set(Calendar.HOUR_OF_DAY, currentHour);
				calendar.set(Calendar.MINUTE, currentMinute);
				date = calendar.getTime();
			} else {
				date = now;
			}
			break;
		case STATE_DAY:
		case STATE_WEEK:
			date = currentDate;
			break;
		default:
			date = currentDate;
			break;
		}
		return date;
	}
	
	@Override
	public void onAppointmentsListChanged(ArrayList<Appointment> list) {
	}
	
	/**
	 * After a successful update that did not come back as NotAvailable, alerts are reloaded with a
	 * forced refresh, since the change can affect them.
	 */
	@Override
	public void onAppointmentOperationComplete(AppointmentResult result) {
		if(result.operationType == AppointmentResult.OperationType.Update) {
			if(result.statusOp != AppointmentStatus.Error &&
					result.status != AppointmentStatus.NotAvailable) {
				alertProvider.getAlertList(true);
			}
		}
	}
		
}
