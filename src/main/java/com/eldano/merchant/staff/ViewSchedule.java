package com.eldano.merchant.staff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.StaffFragment;
import com.eldano.merchant.calendar.CalendarEvents;
import com.eldano.merchant.calendar.CalendarFragment;
import com.eldano.merchant.calendar.CalendarModel;
import com.eldano.merchant.calendar.ScheduleFragment;
import com.eldano.merchant.calendar.ScheduleFragmentAdapter;
import com.eldano.merchant.calendar.SchedulePickerDialog;
import com.eldano.model.Appointment;
import com.eldano.model.Profile;
import com.eldano.model.ScheduleMode;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.model.WorkHour;
import com.eldano.model.WorkHourGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Staff schedule screen with three pages in a fixed order: 0 business hours, 1 own work schedule,
 * 2 calendar. Edits to the work schedule are gathered in an action mode. Closing the mode applies
 * them, and cancelling it reverts them.
 */
public class ViewSchedule extends StaffView implements CalendarEvents.ViewListener
{
	private static final String TAG = "ViewSchedule";

	private static final String STATE_DATA_CHANGED = "stateDataChanged";
	private static final String STATE_WORKHOUR = "stateWorkHour";
	private static final String STATE_WORKHOUR_GROUP = "stateWorkHourGroup";
	private static final String STATE_WORKHOUR_GROUP_ORI = "stateWorkHourGroupOriginal";
	private static final String STATE_MODIF_COUNT = "stateModifCount";
	private static final String STATE_ACTION_CANCEL = "stateActionCancel";
	
	private EldanoApp eldanoApp;
	private EldanoActivity parentActivity;
	private Resources res;
	private Calendar calendar;
	
	private Staff currentStaff;
	private WorkHourGroup businessSchedule;
	private WorkHourGroup workSchedule;
	private WorkHourGroup workScheduleOriginal;
	private WorkHour currentWorkHour; 
	private ScheduleMode viewMode;
	private ScheduleMode viewModeInitial;
	
	private ScheduleFragmentAdapter scheduleAdapter;
	private ViewPager viewPager;
	private TextView txtModeDescription;
	private ScheduleFragment fragmentBusiness;
	private ScheduleFragment fragmentSchedule;
	private CalendarFragment fragmentCalendar;
	public ActionBar.Tab tabBusinessHours;
	public ActionBar.Tab tabSchedule;
	public ActionBar.Tab tabCalendar;
	private ScheduleTabListener tabListener;
	private boolean trackSelectionChanges;
	
	private SchedulePickerDialog pickerDialog;
	private boolean dataSourceChanged;
	private ActionMode actionMode;
	private ActionModeHandler actionModeHandler;
	private boolean actionModeCancelled;
	private int modificationCount;
	private MenuItem menuActionModeAdd;
	
	public ViewSchedule(Context context) 
	{
		super(context);
		createLayout(context);
	}
	
	public ViewSchedule(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		createLayout(context);
	}
	
	public ViewSchedule(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	private void createLayout(Context context)
	{
		// Business until a mode is set, matching the default tab chosen in prepareView.
		viewMode = ScheduleMode.Business;
	}

	/**
	 * Must run before any method that uses the adapter, fragments or pager. With no profile loaded
	 * it closes the session and returns false, leaving those fields unset.
	 */
	public boolean init(EldanoActivity parentActivity)
	{
		this.eldanoApp = (EldanoApp)parentActivity.getApplication();
		Profile p = eldanoApp.getSession().getProfile();
		if( p == null)
		{
			eldanoApp.closeSession(parentActivity, true);
			return false;
		}
		else
		{
			this.parentActivity = parentActivity;
			this.res = getResources();
			this.calendar =  Calendar.getInstance();
			this.actionMode = null;
			this.actionModeHandler = new ActionModeHandler();
			this.actionModeCancelled = false;
			this.modificationCount = 0;
			this.trackSelectionChanges = true;
			this.tabListener = new ScheduleTabListener();
			this.dataSourceChanged = false;
					
			// Setup the schedule picker dialog.
			this.pickerDialog = new SchedulePickerDialog();
			this.pickerDialog.setDialogListener(new WorkHourPickerListener());
			
			// Create the association between the ViewPager and fragments.
			this.scheduleAdapter = new ScheduleFragmentAdapter(this.eldanoApp, parentActivity.getSupportFragmentManager());
			
			// Create the link between the few fragments and their respective parent (this).
			this.fragmentBusiness = (ScheduleFragment)this.scheduleAdapter.getItem(0);
			this.fragmentBusiness.setViewListener(this);
			this.fragmentSchedule = (ScheduleFragment)this.scheduleAdapter.getItem(1);
			this.fragmentSchedule.setViewListener(this);
			this.fragmentCalendar = (CalendarFragment)this.scheduleAdapter.getItem(2);
			this.fragmentCalendar.setViewListener(this);
			
			// Get some handle on our UI elements.
			this.txtModeDescription = (TextView)findViewById(R.id.calendar_staff_label_schedule_mode);
			this.viewPager = (ViewPager)this.findViewById(R.id.staff_scheduler_pager);
			this.viewPager.setOffscreenPageLimit(2);  // Keep all 3 fragments in memory.
			this.viewPager.setAdapter(this.scheduleAdapter);
			this.viewPager.setOnPageChangeListener(new SchedulePageChangeListener());
			
			return true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{		
		outState.putBoolean(STATE_DATA_CHANGED, this.dataSourceChanged);
		outState.putParcelable(STATE_WORKHOUR, this.currentWorkHour);
		outState.putParcelable(STATE_WORKHOUR_GROUP, this.workSchedule);
		outState.putParcelable(STATE_WORKHOUR_GROUP_ORI, this.workScheduleOriginal);
		outState.putInt(STATE_MODIF_COUNT, this.modificationCount);
		outState.putBoolean(STATE_ACTION_CANCEL, this.actionModeCancelled);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		if(savedInstanceState != null)
		{
			// setStaff hands the staff to the adapter, so init must already have run.
			Staff s = (Staff)savedInstanceState.getParcelable("staff");
			this.setStaff(s);
			
			this.dataSourceChanged = savedInstanceState.getBoolean(STATE_DATA_CHANGED);
			this.currentWorkHour = savedInstanceState.getParcelable(STATE_WORKHOUR);
			this.workSchedule = savedInstanceState.getParcelable(STATE_WORKHOUR_GROUP);
			this.workScheduleOriginal = savedInstanceState.getParcelable(STATE_WORKHOUR_GROUP_ORI);
			this.modificationCount = savedInstanceState.getInt(STATE_MODIF_COUNT);
			this.actionModeCancelled = savedInstanceState.getBoolean(STATE_ACTION_CANCEL);
		}
	}
	
	public void onAttachedToFlipper()
	{
		super.onAttachedToFlipper();
		// The change flag starts cleared each time the view is attached.
		this.dataSourceChanged = false;
	}
	
	public void onDetachedFromFlipper()
	{
		super.onDetachedFromFlipper();
	}
	
	public void setStaff(Staff s)
	{
		if(s == null)
		{
			// This should never happen.
			Log.e(TAG, "Can't setStaff with a null staff.");
		}
		else
		{
			this.currentStaff = s;
			this.scheduleAdapter.setStaff(this.currentStaff);
		}
	}
	
	public void setMerchantSchedule(WorkHourGroup g)
	{
		this.businessSchedule = g;
		this.fragmentBusiness.onBusinessSchedulesChanged(this.businessSchedule);
	}
	
	public void setWorkSchedule(WorkHourGroup g)
	{
		// A null group is only logged. While an action mode is open, incoming groups are ignored
		// so pending edits are not overwritten.
		if(g == null)
		{
			Log.e(TAG, "setWorkSchedule: Can't set a null work hour group.");
		}
		else
		{
			// Only track the initial work schedule when we're not in edit mode.
			if(this.actionMode == null)
			{
				// Keep the original schedule at all time in case we have to revert to
				// its original content.
				this.workScheduleOriginal = g;
				
				// Don't copy the reference, copy the content.
				if(this.workSchedule == null)
				{
					this.workSchedule = new WorkHourGroup();
				}
				else
				{
					this.workSchedule.listWorkHours.clear();
				}
				// Only the list is copied. workSchedule and workScheduleOriginal hold distinct
				// lists that share the same WorkHour objects, so adding or removing entries leaves
				// the original list intact for a cancel.
				this.workSchedule.listWorkHours.addAll(this.workScheduleOriginal.listWorkHours);
				
				// Notify the fragment.
				this.fragmentSchedule.onWorkSchedulesChanged(this.workSchedule);
				// A schedule loaded from outside is the new baseline, not a user change.
				this.dataSourceChanged = false;
			}
		}
	}
	
	public WorkHourGroup getWorkSchedule()
	{
		return this.workSchedule;
	}

	public boolean hasDataSourceChanged()
	{
		// A data source changed if either the user has chosen another schedule mode
		// or has applied a new work schedule changes from the action menu.
		return ((this.viewModeInitial != this.viewMode) ? true : this.dataSourceChanged);
	}
	
	public void prepareView(ActionBar actionBar) 
	{
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setIcon(R.drawable.ic_personnel);
    	actionBar.setTitle(R.string.calendar_schedule_title_menu);
    	
    	// Tabs are created once and kept in fields, so calling prepareView again reuses them
    	// instead of adding duplicates.
    	if(this.tabBusinessHours == null)
    	{
    		String txtBusiness = this.eldanoApp.getString(R.string.calendar_schedule_title_business_hours);
    		this.tabBusinessHours = actionBar.newTab();
    		this.tabBusinessHours.setText(txtBusiness);
    		this.tabBusinessHours.setTabListener(tabListener);
    		// Added unselected so no tab callback fires before tracking is turned off below.
    		actionBar.addTab(this.tabBusinessHours, false);
    	}
    	
    	if(this.tabSchedule == null)
    	{
	    	String txtSchedule = this.eldanoApp.getString(R.string.calendar_schedule_title_schedule);
	    	this.tabSchedule = actionBar.newTab();
	    	this.tabSchedule.setText(txtSchedule);
	    	this.tabSchedule.setTabListener(this.tabListener);
	    	actionBar.addTab(this.tabSchedule, false);
    	}
    	
    	if(this.tabCalendar == null)
    	{
	    	String txtCalendar = this.eldanoApp.getString(R.string.calendar_schedule_title_calendar);
	    	this.tabCalendar = actionBar.newTab();
	    	this.tabCalendar.setText(txtCalendar);
	    	this.tabCalendar.setTabListener(this.tabListener);
	    	actionBar.addTab(this.tabCalendar, false);
    	}
    	
    	// Selecting an item from the action bar causes a callback immediately. Disable tracking
    	// to avoid entering the action mode while loading the schedule.
    	this.trackSelectionChanges = false;
    	
    	if(this.currentStaff == null)
    	{
    		actionBar.setSelectedNavigationItem(0); // Default is business schedule.
    	}
    	else
    	{
    		// The staff's scheduleMode value is used directly as the tab index, 0 to 2.
    		actionBar.setSelectedNavigationItem(this.currentStaff.scheduleMode.getValue());
    	}
    	
    	// Turn tracking back on so later selections are tracked again.
    	this.trackSelectionChanges = true;
	}
	
	public ScheduleMode getScheduleMode()
	{
		return this.viewMode;
	}
	
	public void setScheduleMode(ScheduleMode m)
	{
		// Don't trigger the selection callbacks while the mode is being set.
		this.trackSelectionChanges = false; 
		// Initial and current modes are set equal, so this alone never opens the action mode.
		// Later user switches are compared against this baseline.
		this.viewModeInitial = m;
		this.viewMode = m;
		this.updateScheduleMode(this.viewMode);
		this.trackSelectionChanges = true;
	}
	
	private void updateScheduleMode(ScheduleMode m)
	{
		// Before init the pager is null, and nothing changes here, not even viewMode.
		if(this.viewPager != null)
		{
			String modeDescription = null;
			this.viewMode = m;
			switch(viewMode)
			{
				case Business:
				{
					this.viewPager.setCurrentItem(0);
					modeDescription = this.eldanoApp.getString(R.string.calendar_schedule_title_business_hours_description);
					break;
				}
				case Schedule:
				{
					this.viewPager.setCurrentItem(1);
					modeDescription = this.eldanoApp.getString(R.string.calendar_schedule_title_schedule_description);
					break;
				}
				// Every mode other than Business and Schedule shows the calendar page.
				default:
				{
					this.viewPager.setCurrentItem(2);
					modeDescription = this.eldanoApp.getString(R.string.calendar_schedule_title_calendar_description);
					break;
				}
			}
			this.txtModeDescription.setText(modeDescription);
		}
	}

	@Override
	public void onDateChanged(Date date) 
	{
	}
	
	@Override
	public void onDayOfWeekPressed(Date time) 
	{
	}
	
	@Override
	public void onDayOfMonthPressed(Date time) 
	{
	}
	
	@Override
	public void onAppointmentClicked(Appointment appt) 
	{
	}
	
	@Override
	public void onAppointmentLongClicked(Appointment appt) 
	{
	}

	@Override
	public void onTimeBlockClicked(TimeBlock t) 
	{
	}
	
	@Override
	public void onTimeBlockLongClicked(TimeBlock t) 
	{
	}

	/**
	 * Dereferences currentStaff and the session profile whenever the schedule page is shown, so
	 * setStaff must have run. A tap on a free hour opens the picker for a new work hour. A tap on
	 * a block offers edit or delete.
	 */
	@Override
	public void onCalendarClicked(CalendarModel.Span span) 
	{
		// Only the owner or an admin may edit a schedule fragment and when the edit mode is active.
		if(this.viewMode == ScheduleMode.Schedule && 
			(this.currentStaff.staffId == this.eldanoApp.getSession().getProfile().staffId || this.eldanoApp.getSession().getProfile().isAdmin())
		  )
		{
			// Cleared so onTimeSet treats the picker result as a new work hour rather than a
			// replacement.
			this.currentWorkHour = null; 
			switch(span.type)
			{
				case Available:
				{
					// When tapping on a free day, we see fit to provide some sort of defaults.
					this.calendar.clear(); 		// We must clear other info like millis and seconds.
					// After clear(), the date part falls back to the calendar's defaults. Only the
					// time of day is used, and the weekday travels separately as span.dow.
					this.calendar.set(Calendar.HOUR_OF_DAY, span.hod);
					Date start = this.calendar.getTime();
					// The default block is one hour from the tapped hour. For example, hod 9 gives
					// 9:00 to 10:00, and hod 23 gives 23:00 to 0:00 of the next day.
					this.calendar.add(Calendar.MINUTE, 60);
					Date end = this.calendar.getTime();
					this.pickerDialog.setTime(span.dow, start, end);
					this.addNewWorkHour();
					break;
				}
				case TimeBlock:
				{
					// Prompt for edit/remove.
					// Make sure the picker isn't shown while the prompt is in action.
					if(this.pickerDialog.isAdded() == false)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this.parentActivity);
						builder.setTitle(R.string.calendar_dialog_schedule_title);
						// Item 0 of calendar_dialog_timeblock_options edits and item 1 deletes,
						// matching WorkHourClickListener.onClick.
						builder.setItems(R.array.calendar_dialog_timeblock_options, new WorkHourClickListener(span.workHour));
						// The positive button is labelled cancel and only dismisses. The real
						// choices are the list items.
						builder.setPositiveButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int which)
			        		{
			        			// Just dismiss the prompt.
			        			dialog.dismiss();
			        		}
			        	});
			        	Dialog d = builder.create();
						d.show();
					}
					break;
				}
				default:break;
			}
		}
	}
	
	@Override
	public void onCalendarLongClicked(CalendarModel.Span span) 
	{
		// Only the owner or an admin may edit a schedule fragment and when the edit mode is active.
		if(this.viewMode == ScheduleMode.Schedule && 
			(this.currentStaff.staffId == this.eldanoApp.getSession().getProfile().staffId || this.eldanoApp.getSession().getProfile().isAdmin())
		  )
		{
			switch(span.type)
			{
				default:break;
			}
		}
	}

	@Override
	public void onStaffSelectionChanged(Staff newStaff) 
	{
	}
	
	@Override
	public void onLoading(boolean inProgress) 
	{
		if(this.loadingListener != null)
		{
			this.loadingListener.onLoading(inProgress);
		}
	}
	
	public void addNewWorkHour()
	{
		// Only possible while viewing the work schedule.
		if(this.viewMode != ScheduleMode.Schedule)
		{
			Log.e(TAG, "addNewWorkHour: Impossible to add a work schedule as you must be viewing your own schedule.");
		}
		else
		{
			// Ensure the picker isn't already displayed.
			if(this.pickerDialog.isAdded() == false)
			{
				this.pickerDialog.setType(SchedulePickerDialog.SchedulePickerDialogType.NEW);
				this.pickerDialog.show(this.parentActivity.getSupportFragmentManager(), "workHours");
			}
		}
	}
	
	private void showWorkHour(WorkHour wh)
	{
		if(wh == null)
		{
			Log.e(TAG, "showWorkHour: Can't display the work hours as the one provided is null.");
		}
		else
		{
			// Set before the picker opens, so onTimeSet replaces this entry instead of adding
			// another.
			this.currentWorkHour = wh;
			
			// Ensure the picker isn't already displayed.
			if(this.pickerDialog.isAdded()==false)
			{
				this.pickerDialog.setTime(wh.weekday, wh.start, wh.end);
				this.pickerDialog.setType(SchedulePickerDialog.SchedulePickerDialogType.EDIT);
				this.pickerDialog.show(this.parentActivity.getSupportFragmentManager(), "workHours");
			}
		}
	}
	
	private void deleteWorkHour(final WorkHour wh)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.parentActivity);
		// One listener serves both buttons and acts only on the positive one.
		ApproveDeletionClickListener listener = new ApproveDeletionClickListener(wh);
		builder.setTitle(this.res.getString(R.string.calendar_dialog_schedule_delete_title));

		String[] dowData = this.getResources().getStringArray(R.array.schedule_dow);
		// wh.weekday indexes the schedule_dow array directly, so it must fall within that array.
		String msg = String.format(this.res.getString(R.string.calendar_dialog_schedule_delete_message), dowData[wh.weekday]);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.common_button_no, listener);
		builder.setPositiveButton(R.string.common_button_yes, listener);
		
		Dialog d = builder.create();
		d.show();
	}
	
	/**
	 * While an action mode is open, back cancels the pending edits instead of leaving. Finishing
	 * the mode runs onDestroyActionMode, which reverts them.
	 */
	public void onBackPressed()
	{	
		// Check that the menu item isn't active (cancel).
		if(this.actionMode == null)
		{
			// We are about to exit the schedule view and go back to the summary.
			this.viewListener.onViewStateChanged(StaffFragment.ViewState.Summary);
		}
		else
		{
			// Cancel all the modifications made thus far (if any).
			this.actionModeCancelled = true;
			if(this.actionMode != null)
			{
				this.actionMode.finish();
			}
		}
	}
	
	public void destroy()
	{
		if(this.actionMode != null)
		{
			this.actionModeCancelled = true;
			this.actionMode.finish();
		}

		// Make sure we are properly nullifying all references so java can clean everything after us.
		this.eldanoApp = null;
		this.parentActivity = null;
		this.res = null;
		this.currentStaff = null;
		this.calendar = null;
		this.viewMode = null;
		
		if(this.businessSchedule != null)
		{
			// businessSchedule is the group passed to setMerchantSchedule, so clearing its list
			// empties it for every holder of that object.
			this.businessSchedule.listWorkHours.clear();
			this.businessSchedule.listWorkHours = null;
			this.businessSchedule = null;
		}
		
		if(this.workSchedule != null)
		{
			this.workSchedule.listWorkHours.clear();
			this.workSchedule.listWorkHours = null;
			this.workSchedule = null;
		}
		
		this.currentWorkHour = null;
		this.viewPager = null;
		
		if(this.scheduleAdapter != null)
		{
			this.scheduleAdapter.destroy();
			this.scheduleAdapter = null;	
		}
		
		this.fragmentBusiness = null;
		this.fragmentSchedule = null;
		this.fragmentCalendar = null;
		this.tabBusinessHours = null;
		this.tabSchedule = null;
		this.tabCalendar = null;
		this.tabListener = null;
	}
	
	//==========================================================================================
	// Inner Classes / Listeners
	//==========================================================================================
	
	class SchedulePageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
		@Override
		public void onPageSelected(int position) 
		{
			// Check if we should track this change. The tracking mode is disabled when
			// the schedule is being loaded as it may happen, in some cases, to enter
			// the action mode when the "change" is due to a loading process.
			if(trackSelectionChanges == true)
			{
				dataSourceChanged = true;
				
				// Update variables and store the position.
				ScheduleMode m = ScheduleMode.fromInteger(position);
				updateScheduleMode(m);
				
				// Notify the listener that the schedule view has changed.
				if(viewListener != null)
				{
					viewListener.onScheduleViewChanged(m);
				}
				
				// Starts the action mode if there's a difference between the viewed data and the what
				// was shown at first.
				if(viewMode != viewModeInitial && trackSelectionChanges == true && actionMode == null)
				{
					actionMode = parentActivity.startActionMode(actionModeHandler);
			    	actionMode.setTitle(R.string.common_menu_save);
				}
				
				// Only display the Add menu option if viewing the work schedule.
				if(menuActionModeAdd != null)
				{
					// menuActionModeAdd is null until an action mode has created its menu.
					menuActionModeAdd.setVisible((viewMode == ScheduleMode.Schedule) ? true : false);
				}
			}
		}
	}
	
	class ScheduleTabListener implements ActionBar.TabListener
	{
		/**
		 * This runs even while trackSelectionChanges is off, so the pager and description follow
		 * the tab chosen in prepareView. Only starting the action mode is gated by the flag.
		 */
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
		{	
			ScheduleMode m;
			// Positions 0, 1, 2 map to Business, Schedule, Calendar, and any other position falls
			// to Calendar. This order must match the pager pages and ScheduleMode.fromInteger.
			switch(tab.getPosition())
			{
				case 0: m = ScheduleMode.Business; break;
				case 1: m = ScheduleMode.Schedule; break;
				default: m = ScheduleMode.Calendar; break;
			}
			
			// Update UI and pager.
			updateScheduleMode(m);
			
			// Notify the listener that the schedule view has changed.
			if(viewListener != null)
			{
				viewListener.onScheduleViewChanged(m);
			}
			
			// Starts the action mode if there's a difference between the viewed data and the what
			// was shown at first.
			if(viewMode != viewModeInitial && trackSelectionChanges == true && actionMode == null)
			{
				actionMode = parentActivity.startActionMode(actionModeHandler);
		    	actionMode.setTitle(R.string.common_menu_save);
			}
			
			// Only display the Add menu option if viewing the work schedule.
			if(menuActionModeAdd != null)
			{
				menuActionModeAdd.setVisible((viewMode == ScheduleMode.Schedule) ? true : false);
			}
		}
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) 
		{
			// Nothing done here.
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
		{
			// Nothing done here.
		}
	}

	class WorkHourPickerListener implements SchedulePickerDialog.DialogListener
	{
		@Override
		public void onTimeSet(int day, Date start, Date end) 
		{
			// Only possible while viewing the work schedule.
			if(viewMode == ScheduleMode.Schedule)
			{
				// Retrieve the current schedule and make a new work hour now.
				if(workSchedule == null)
				{
					// With no loaded schedule, edits go into a fresh group typed as Schedule.
					workSchedule = new WorkHourGroup();
					workSchedule.type = ScheduleMode.Schedule;
				}
				
				// Create the new working hours but don't yet add it to the schedule.
				WorkHour whSet = new WorkHour();
				whSet.start = start;
				whSet.end = end;
				whSet.weekday = day;
				
				// If we are editing an existing WorkHour instead of creating a new one, remove the old one.
				if(currentWorkHour != null)
				{
					// The loop breaks right after the removal. Removing inside a for-each and then
					// continuing would throw ConcurrentModificationException. Only the first entry
					// equal to currentWorkHour is removed.
					for(WorkHour w : workSchedule.listWorkHours)
					{
						if(w.equals(currentWorkHour) == true)
						{
							workSchedule.listWorkHours.remove(w);
							break;
						}
					}
				}
				
				// Do we need to merge any adjacent hours? The iterator allows us to modify the collection while iterating it.
				for(Iterator<WorkHour> iterator = workSchedule.listWorkHours.iterator(); iterator.hasNext();) 
				{
				    WorkHour crtWH = iterator.next();
				    if(whSet.shouldMergeWith(crtWH))
				    {
				    	whSet.mergeWith(crtWH);
				        iterator.remove();
				    }
				}
				workSchedule.listWorkHours.add(whSet);
				dataSourceChanged = true;
				
				// Notify the fragment.
				fragmentSchedule.onWorkSchedulesChanged(workSchedule);
				
				// Start the action bar menu if it wasn't previously started.
				if(actionMode == null)
				{
					// actionMode is non-null past this block, so the subtitle below always has a
					// mode to update.
					actionMode = parentActivity.startActionMode(actionModeHandler);
					actionMode.setTitle(R.string.common_menu_save);
				}
				
				// Update modification count.
				modificationCount++;
				String modifs = getResources().getQuantityString(R.plurals.common_action_modifs, modificationCount, modificationCount);
				actionMode.setSubtitle(modifs);
			}
		}
	 }
	
	class WorkHourClickListener implements DialogInterface.OnClickListener
	{
		private WorkHour workHour;
		
		public WorkHourClickListener(WorkHour wh)
		{
			this.workHour = wh;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch(which)
			{
				case 0: showWorkHour(this.workHour); break;
				case 1: deleteWorkHour(this.workHour); break;
				default: break;
			}
		}
	}
	
	class ApproveDeletionClickListener implements DialogInterface.OnClickListener
	{
		private WorkHour workHour;
		
		public ApproveDeletionClickListener(WorkHour wh)
		{
			this.workHour = wh;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch(which)
			{
				case AlertDialog.BUTTON_POSITIVE:
				{		
					// Proceed with the deletion
					workSchedule.listWorkHours.remove(workHour);
					fragmentSchedule.onWorkSchedulesChanged(workSchedule);
					dataSourceChanged = true;
					
					// Start the action bar menu if it wasn't previously started.
					if(actionMode == null)
					{
						actionMode = parentActivity.startActionMode(actionModeHandler);
						actionMode.setTitle(R.string.common_menu_save);
					}
					
					// Update modification count.
					modificationCount++;
					String modifs = getResources().getQuantityString(R.plurals.common_action_modifs, modificationCount, modificationCount);
					actionMode.setSubtitle(modifs);
					
					break;
				}
				// Falls through to default, and the dialog closes itself.
				case AlertDialog.BUTTON_NEGATIVE:
				{
					// Just dismiss the prompt as it will automatically do it.
				}
				default:break;
			}
		}
	}

	public class ActionModeHandler implements ActionMode.Callback 
    {
    	@Override
    	public boolean onCreateActionMode(ActionMode mode, Menu menu)
    	{
    		MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.staff_action_schedule, menu);
            
            // Remember a reference on the menu item since we have to hide the item in some case (like in the other tabs).
            menuActionModeAdd = menu.findItem(R.id.item_add_timeblock);
            
    	    return true;
    	}
    	
    	/**
    	 * Returning false reports that the menu was not changed.
    	 */
    	@Override
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
    	{
    		// Don't do anything here.
    		return false;
    	}
    	
    	@Override
    	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    	{
    		boolean eventHandled = true;
    	    switch(item.getItemId()) 
    	    {
    	    	case R.id.item_add_timeblock:
    	    	{
    	    		addNewWorkHour();
    	    		break;
    	    	}
    	    	case R.id.item_cancel_changes:
    	    	{
    	    		// Cancel all the modifications made thus far (if any).
    				actionModeCancelled = true;
    				if(actionMode != null)
    				{
    					actionMode.finish();
    				}
    	    		break;
    	    	}
    	        // Unknown item ids return false so the framework can handle them.
    	        default: eventHandled = false; break;
    	    }
    	    return eventHandled;
    	}
    	
    	@Override
    	public void onDestroyActionMode(ActionMode mode) 
    	{
    		// actionModeCancelled is set only by the cancel item and by onBackPressed. Any other
    		// way of closing the action mode applies the changes.
    		if(actionModeCancelled == false)
    	   	{
    			// Make sure we actually changed the data source.
    			if(hasDataSourceChanged() == true)
    			{
    				eldanoApp.toastSuccess(eldanoApp.getString(R.string.calendar_toast_schedule_changes_being_applied), Toast.LENGTH_SHORT);
    				viewListener.onApplyChanges();
    				
    				// The current view mode is now considered to be the reference mode.
    				viewModeInitial = viewMode;
    				dataSourceChanged = false;
    			}
    	   	}
    		else
    		{
    			// Clean up the new schedule.
    			if(viewMode == ScheduleMode.Schedule && workSchedule != null)
				{
    				// Clear the current one and revert to the original.
					workSchedule.listWorkHours.clear();
					// The working list is refilled from the original, dropping every add, edit and
					// delete made since the action mode started.
					if(workScheduleOriginal != null)
					{
						workSchedule.listWorkHours.addAll(workScheduleOriginal.listWorkHours);
					}
					
					fragmentSchedule.onWorkSchedulesChanged(workSchedule);
					
					// This did not modify the source.
					dataSourceChanged = false;
				}
    			
    			// Revert back to the original view mode.
    			updateScheduleMode(viewModeInitial);
    			
    			// Notify the user that his changes were cancelled.
    			eldanoApp.toastWarning(eldanoApp.getString(R.string.calendar_toast_schedule_changes_discarded), Toast.LENGTH_SHORT);
    		}
    		
    		// Counter and flag reset on every close, so the next action mode starts at zero
    		// modifications.
    		modificationCount = 0;
    		actionModeCancelled = false;
    		actionMode.setSubtitle("");
    		actionMode = null;
    		// The menu item belonged to the finished action mode. Clearing it keeps the pager and
    		// tab listeners from touching a stale menu.
    		menuActionModeAdd = null;
    	}
    };
}
