/*
 * Shows a day calendar in a dialog-style activity so the user can pick a start time, and returns
 * that time to the caller. It builds a DayFragment whose arguments turn on three boolean flags,
 * and it forwards the optional date, duration and staff extras under the fragment's own keys. The
 * activity registers itself as the fragment's view listener, and each click or long click stores
 * the start time of the item or span that was touched. The Set button returns the last stored time
 * under INTENT_DATE with RESULT_OK, while Cancel, or Set with nothing picked, finishes with
 * RESULT_CANCELED.
 */
package com.eldano.merchant.calendar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eldano.merchant.R;
import com.eldano.model.Appointment;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;

import java.util.Date;

public class ScheduleSelectionDialog extends SherlockFragmentActivity implements CalendarEvents.ViewListener {

	private static final String TAG = "ScheduleSelectionDialog";
	
	public static final String INTENT_DATE     = "focusDate";
	public static final String INTENT_DURATION = "focusDuration";
	public static final String INTENT_STAFF    = "focusStaff";
	
	
	/**
	 * Start time from the most recent click or long click the fragment reported. It stays null
	 * until one arrives, and while it is null the Set button behaves like Cancel.
	 */
	private Date      currentSelectedDate;
    private DayFragment fragmentDay;
    
   
    private Button btnCancel, btnSet;
    
	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
		//-- Load main layout
		setContentView(R.layout.appointment_schedule_selection);
		
		//-- Close when touching outside
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.setFinishOnTouchOutside(true);
		
		//-- Get UI components 
		btnCancel = (Button) findViewById(R.id.appointment_schedule_cancel);
		btnCancel.setOnClickListener(new CancelListener()); 
		
		btnSet = (Button) findViewById(R.id.appointment_schedule_set);
		btnSet.setOnClickListener(new SetListener());
		
		//-- Create the fragment
		fragmentDay = new DayFragment();
		// Registering this activity as listener is what fills currentSelectedDate; without it
		// every press of Set would finish as cancelled.
		fragmentDay.setViewListener(this);

		//-- Prepare initial params
		Bundle fragArgs = new Bundle();
		fragArgs.putBoolean(DayFragment.STATE_USE_SELECTOR, true);
		fragArgs.putBoolean(DayFragment.CANNOT_SELECT_APPOINTMENT, true);
		fragArgs.putBoolean(DayFragment.CANNOT_SELECT_TIMEBLOCK, true);
		
		//-- Get intent params
		Bundle extras = getIntent().getExtras();
		// Each extra is forwarded only when present, so the fragment keeps its own defaults for
		// any extra the caller left out.
		if(extras != null){
			
			Date dateTime = (Date) extras.getSerializable(INTENT_DATE);
			if(dateTime != null) fragArgs.putSerializable(DayFragment.STATE_DATE, dateTime);
			
			int duration  = extras.getInt(INTENT_DURATION, 0);
			// A duration of 0 counts as absent, because getInt returns the 0 default when the
			// extra is missing.
			if(duration != 0)  fragArgs.putInt(DayFragment.STATE_DURATION, duration);
			
			Staff staff = (Staff) extras.getParcelable(INTENT_STAFF);
			if(staff != null)  fragArgs.putParcelable(DayFragment.STATE_STAFF, staff);
			
		}
		fragmentDay.setArguments(fragArgs);
		
		//-- Replace the entire fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.appointment_schedule_fragment, fragmentDay);
		// replace removes any fragment already in the container, so only the DayFragment
		// configured above is left there.
		ft.commit();
	}
    

	@Override
	public void onDateChanged(Date currentDate) {
		// Nothing to do
	}

	@Override
	public void onDayOfWeekPressed(Date dowDate) {
		// Nothing to do
	}

	@Override
	public void onDayOfMonthPressed(Date domDate) {
		// Nothing to do
	}

	@Override
	public void onAppointmentClicked(Appointment data) {
		// Appointment, time block and span callbacks, whether clicked or long-clicked, all store
		// just the start time, and the most recent event overwrites earlier ones.
		currentSelectedDate = data.start;
	}

	@Override
	public void onAppointmentLongClicked(Appointment data) {
		currentSelectedDate = data.start;
	}

	@Override
	public void onTimeBlockClicked(TimeBlock data) {
		currentSelectedDate = data.start;
	}

	@Override
	public void onTimeBlockLongClicked(TimeBlock data) {
		currentSelectedDate = data.start;
	}

	@Override
	public void onCalendarClicked(CalendarModel.Span data) {
		// For a calendar span the start is read from its range rather than from the span itself.
		currentSelectedDate = data.range.start;
	}

	@Override
	public void onCalendarLongClicked(CalendarModel.Span data) {
		currentSelectedDate = data.range.start;
	}

	@Override
	public void onStaffSelectionChanged(Staff newStaffFilter) {
		// Nothing to do
	}

	@Override
	public void onLoading(boolean isLoading) {
		// Nothing to do
	}
    
	
	
	//====================================================================
	//== Ui Listeners
	//====================================================================
	
	class CancelListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	class SetListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// With no selection the caller gets RESULT_CANCELED and no data Intent, rather than an
			// OK result without a date.
			if(currentSelectedDate == null){
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			Intent data = new Intent();
			// Date is Serializable, so the caller reads it back as a serializable extra under
			// INTENT_DATE.
			data.putExtra(INTENT_DATE, currentSelectedDate);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
