package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.StaffProvider;
import com.eldano.merchant.staff.StaffSpinnerAdapter;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.model.TimeBlockStatus;
import com.eldano.utils.DateUtils;
import com.eldano.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @brief The time block edit fragment. 
 * Lets the user set the date, the time range, the staff, the status
 * and the description of a time block.
 */
public class TimeBlockFragment extends SherlockFragment {

    private static final String     TAG = "TimeBlockFragment";

    // This is the tag for serialization on the saving/restoring instance.
    private static final String     STATE_TIME_BLOCK = "timeBlock";
    private static final String     STATE_PICKER = "picker";

    // This enumeration helps keep track of which timepicker has been clicked on.
    private enum    State { Normal, From, To };

    private Activity                activity;
    private Profile                 profile;
    private StaffProvider           staffProvider;

    private View                    mainLayout;
    private TextView                lblSummary;
    private TextView                btnShowDatePicker;
    private TextView                btnShowPickerFrom;
    private TextView                btnShowPickerTo;
    private RadioButton             radioBusy;
    private RadioButton             radioAvailable;
    private RadioGroup              blockType;
    private EditText                description;            // Description field.
    private Spinner                 spinnerStaff;

    private PickerEventHandler      pickerListener;
    private StatusChangedHandler    statusListener;

    private StaffSpinnerAdapter     staffAdapter;
    private Staff                   currentStaff;
    private StaffSelectedHandler    staffHandler;
    private State                   state = State.Normal;

    // It serves to check if an events can be edited or just cancelled.
    private boolean                 isReadOnly;

    // The time block being edited.
    private TimeBlock               currentTimeBlock;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The staff list and the logged-in profile both come from the application object. onDetach
        // drops the provider again.
        EldanoApp    app = (EldanoApp)this.activity.getApplication();
        this.staffProvider = app.getDataProvider().getStaff();
        this.profile = app.getSession().getProfile();
    }

    /**
     * Called to restore the state of the current activity. This method will call the
     * setTimeBlock() to load up any current time block previously stored. 
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The block saved by onSaveInstanceState is read back under the same key and goes
            // through setTimeBlock like a freshly given one.
            currentTimeBlock = (TimeBlock)savedInstanceState.getSerializable(STATE_TIME_BLOCK);
            state = (State)savedInstanceState.getSerializable(STATE_PICKER);
        }

        this.pickerListener = new PickerEventHandler();

        if (this.currentTimeBlock != null)
            this.setTimeBlock(currentTimeBlock);
    }

    /**
     * This method will inflate the time block editor from the layout located in 
     * timeblock_activity.xml and assign the appropriate variables to its subcomponents. 
     * 
     * The @SuppressLint annotation allows the call to setLayerType(), which is only
     * made on API level 11 and above.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mainLayout = inflater.inflate(R.layout.timeblock_activity, null);

        // Use software rendering for the layout where available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.lblSummary = (TextView)mainLayout.findViewById(R.id.timeblock_summary);

        this.spinnerStaff = (Spinner)mainLayout.findViewById(R.id.timeblock_spinner_staff);

        // This next batch of statement will setup all the listeners for 
        // all the UI elements related to the picking and staff selection.
        this.staffAdapter = new StaffSpinnerAdapter(this.activity, this.staffProvider.listStaff);
        this.spinnerStaff.setAdapter(this.staffAdapter);

        this.staffHandler = new StaffSelectedHandler();
        this.spinnerStaff.setOnItemSelectedListener(this.staffHandler);
        
        this.btnShowDatePicker = (TextView)mainLayout.findViewById(R.id.timeblock_label_date);
        this.btnShowDatePicker.setOnClickListener(this.pickerListener);
        // The view reads currentTimeBlock directly, so a non-null block must already be set
        // through setTimeBlock or restored in onCreate before the view is built.
        this.btnShowDatePicker.setText(FormatUtils.getDateFormatLongDate().format(this.currentTimeBlock.start));

        this.btnShowPickerFrom = (TextView)mainLayout.findViewById(R.id.timeblock_label_from);
        this.btnShowPickerFrom.setOnClickListener(this.pickerListener);
        this.btnShowPickerFrom.setText(FormatUtils.getDateFormatShortTime().format(currentTimeBlock.start));

        this.btnShowPickerTo = (TextView)mainLayout.findViewById(R.id.timeblock_label_to);
        this.btnShowPickerTo.setOnClickListener(this.pickerListener);
        this.btnShowPickerTo.setText(FormatUtils.getDateFormatShortTime().format(this.currentTimeBlock.end));

        this.description = (EditText)this.mainLayout.findViewById(R.id.timeblock_description);
        if (this.currentTimeBlock.description != null) {
            this.description.setText(this.currentTimeBlock.description);
        }

        this.statusListener = new StatusChangedHandler();
        this.blockType = (RadioGroup)mainLayout.findViewById(R.id.timeblock_group_type);
        this.radioBusy = (RadioButton)mainLayout.findViewById(R.id.timeblock_radio_busy);
        this.radioAvailable = (RadioButton)mainLayout.findViewById(R.id.timeblock_radio_available);

        if (this.currentTimeBlock.status == TimeBlockStatus.Busy) {
            this.radioBusy.setChecked(true);
        } else
            this.radioAvailable.setChecked(true);
        // Set after the initial check, so that only the user's choice changes the status.
        this.blockType.setOnCheckedChangeListener(this.statusListener);

        return this.mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adjust the staff selection of the current time block. 
        if (this.currentTimeBlock.calendarId == -1)
            this.currentStaff = this.staffProvider.getStaffById(this.profile.staffId);
        else this.currentStaff = this.staffProvider.getStaffById(this.currentTimeBlock.staffId);
    }

    /**
     * This method will be called when the state of a fragment changed and could be saved. 
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The block is saved as currently edited, so a recreated fragment resumes with the same
        // values.
        savedInstanceState.putSerializable(STATE_TIME_BLOCK, currentTimeBlock);
        savedInstanceState.putSerializable(STATE_PICKER, state);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called when the fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Updates the UI from this time block value, especially the 
        // part where we extract date and time.
        this.updateUiFromDate(this.currentTimeBlock.start);
        // The staff selection must be applied here, before the ownership check below reads the
        // spinner position.
        this.updateUiFromStaff();

        switch (this.currentTimeBlock.status) {
        case Free:
        case Busy:
        case Booked:
            // Free, Busy and Booked are editable; every other status leaves the form read-only.
            this.isReadOnly = false;
            break;

        default:
            this.isReadOnly = true;
            break;
        }

        if (this.isReadOnly) {
            this.disableUi();
        } 
        
        if (this.profile.isAdmin() == false) {
            // If the user is not an admin, he has no right to change the staff of 
            // a time block, nor to edit the time blocks of the others.
            this.spinnerStaff.setEnabled(false);
            this.spinnerStaff.setClickable(false);

            // A non-admin viewing another staff's block ends read-only even when the status would
            // allow editing.
            int loggedStaffID = this.profile.staffId;
            int timeBlockOwnerIndexInSpinner = this.spinnerStaff.getSelectedItemPosition();
            // The selected position indexes staffProvider.listStaff, the same list the spinner
            // adapter was built from.
            int timeBlockOwnerID = this.staffProvider.listStaff.get(timeBlockOwnerIndexInSpinner).staffId;
            if (loggedStaffID != timeBlockOwnerID) {
                // Let's Really Lock this appointments.
                this.isReadOnly = true;
                this.disableUi();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called before onDestroy when a fragment is to be destroyed. 
     * We have to eliminate the listener and maybe some more UI 
     * related stuff.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mainLayout = null;
        this.lblSummary = null;

        this.btnShowDatePicker = null;
        this.btnShowPickerFrom = null;
        this.btnShowPickerTo = null;

        this.blockType = null;
        this.radioBusy = null;
        this.radioAvailable = null;

        this.description = null;
        this.pickerListener = null;
        this.statusListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.activity = null;
        this.staffProvider = null;
        this.currentStaff = null;

        this.spinnerStaff = null;
        if (this.staffAdapter != null) {
            // The null check covers a fragment whose view was never created, so destroy() runs at
            // most once.
            this.staffAdapter.destroy();
            this.staffAdapter = null;
        }

        this.staffHandler = null;
        this.currentTimeBlock = null;
    }

    /**
     * Called when the fragment is detached from its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
        this.staffProvider = null;
    }

    /**
     * Moves the current time block to a new start, keeping its duration.
     * @param newDate - The new start of the time block.
     */
    public void setDate(Date newDate) {
        // Finds out how long (in milliseconds) the original event was long.
        long duration = this.currentTimeBlock.end.getTime() - this.currentTimeBlock.start.getTime();

        // Update the time block start.
        this.currentTimeBlock.start = newDate;

        // Extracts elements for deadline calculation.
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(this.currentTimeBlock.start);

        // Update the time block end.
        Calendar calEnd = Calendar.getInstance();
        // The end is the new start plus the old duration. For example, 9:00 to 10:30 gives
        // 5,400,000 ms, and moving the start to 14:00 puts the end at 15:30. A negative duration
        // is carried over unchanged.
        calEnd.setTimeInMillis(calStart.getTimeInMillis() + duration);
        this.currentTimeBlock.end = calEnd.getTime();
    }

    /**
     * This method updates the UI to reflect this.currentTimeBlock start. 
     * @param date - The date to be on the UI.
     */
    private void updateUiFromDate(Date date) {

        // Changes the current timeblock to match the input date. 
        this.setDate(date);

        // Sets the textbox with the new time block dates.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "MMMM d yyyy", FormatUtils.getDisplayLocale() );
        SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm", FormatUtils.getDisplayLocale() );

        String summary = "";
        summary += dateFormat.format(currentTimeBlock.start);
        summary += " | "; 
        summary += timeFormat.format(currentTimeBlock.start);
        summary += " - ";
        summary += timeFormat.format(currentTimeBlock.end);

        // For a block from 9:00 to 10:30 the summary ends with "| 09:00 - 10:30", always in
        // 24-hour form, whatever the buttons show.
        this.lblSummary.setText(summary);

        // Change text of buttons then. 
        this.btnShowDatePicker.setText(FormatUtils.getDateFormatLongDate().format(this.currentTimeBlock.start));
        this.btnShowPickerFrom.setText(FormatUtils.getDateFormatShortTime().format(this.currentTimeBlock.start));
        this.btnShowPickerTo.setText(FormatUtils.getDateFormatShortTime().format(this.currentTimeBlock.end));
    }

    /**
     * Sets the current staff. 
     * @param staff - The new staff to work on. 
     */
    public void setStaff(Staff staff) {
        this.currentStaff = staff;
    }

    /**
     * Returns the current staff.
     * @return Returns the current staff.
     */
    public Staff getStaff() {
        return this.currentStaff;
    }

    /**
     * Updates the spinner staff for final display.
     */
    private void updateUiFromStaff() {
        // With no current staff the first entry of the list is selected.
        if (this.currentStaff == null) {
            // If there is no current staff to work with, select the first one 
            // that is available in the list.
            this.spinnerStaff.setSelection(0);
        } else {
            int staffIndex = this.staffProvider.listStaff.indexOf(this.currentStaff); 
            this.spinnerStaff.setSelection(staffIndex);
        }
    }

    public TimeBlock getTimeBlock() {
        // The description is copied from the field only while the view exists; afterwards the last
        // copied value is returned.
        if (this.mainLayout != null) {
            this.currentTimeBlock.description = this.description.getText().toString();
        }
        
        return this.currentTimeBlock;
    }

    public void setTimeBlock(TimeBlock timeBlock) {
        // A null block is ignored and the previous one stays.
        if (timeBlock != null) {
            this.currentTimeBlock = timeBlock;
            this.normalizeTimeBlock(this.currentTimeBlock);
        }
    }

    private void normalizeTimeBlock(TimeBlock block) {
        Calendar startCalendar = Calendar.getInstance(FormatUtils.getDisplayLocale());
        startCalendar.setTime(currentTimeBlock.start);

        Calendar endCalendar = Calendar.getInstance(FormatUtils.getDisplayLocale());
        endCalendar.setTime(currentTimeBlock.end);

        endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
        endCalendar.set(Calendar.DAY_OF_YEAR, startCalendar.get(Calendar.DAY_OF_YEAR));

        // An end at midnight belongs to the following day.
        if (DateUtils.isMidnight(endCalendar) == true) {
            endCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        currentTimeBlock.normalizeDuration();
    }

    /**
     * Checks if the time block is valid and display the due message instead.
     * 
     * @return Returns true if the time block is valid.
     */
    public boolean isValid() {
        // An end equal to the start is rejected as well. Only on success is the staff id copied
        // from the selection into the block.
        boolean valid = false;
        Calendar from = Calendar.getInstance();
        from.setTime(this.currentTimeBlock.start);

        Calendar to = Calendar.getInstance();
        to.setTime(this.currentTimeBlock.end);

        if (to.after(from) == false) {
            EldanoApp    app = (EldanoApp)this.getActivity().getApplication();
            app.toastFailure(this.getResources().getString(R.string.timeblock_error_date), Toast.LENGTH_LONG);
        } else {
            this.updateTimeBlockFromUi();
            valid = true;
        }
        
        return valid;
    }

    /**
     * This method prepares the final time block object for returning to 
     * the calling activity.
     */
    private void updateTimeBlockFromUi() {
        // As a fallback a new block with status Free is created, so the staff id below can still
        // be written.
        if (this.currentTimeBlock == null) {
            Log.e(TAG, "updateTimeBlockFromUi: The current time block is null which is very weird...");
            this.currentTimeBlock = new TimeBlock();
            this.currentTimeBlock.status = TimeBlockStatus.Free;
        }

        // With no staff chosen the block is saved with staffId -1.
        if (this.currentStaff == null)
            this.currentTimeBlock.staffId = -1;
        else this.currentTimeBlock.staffId = this.currentStaff.staffId;
    }

    /**
     * Disables all the UI elements so that the information is only displayed.
     */
    private void disableUi() {
        this.spinnerStaff.setEnabled(false);
        // The spinner, time buttons and radio group also lose their listeners, so they can no
        // longer write into currentTimeBlock.
        this.spinnerStaff.setOnItemSelectedListener(null);

        this.btnShowDatePicker.setEnabled(false);
        this.btnShowDatePicker.setClickable(false);

        this.btnShowPickerFrom.setEnabled(false);
        this.btnShowPickerFrom.setOnClickListener(null);

        this.btnShowPickerTo.setEnabled(false);
        this.btnShowPickerTo.setOnClickListener(null);

        this.blockType.setEnabled(false);
        this.blockType.setOnCheckedChangeListener(null);
        this.radioBusy.setEnabled(false);
        this.radioAvailable.setEnabled(false);

        this.description.setEnabled(false);
    }

    /**
     * The listener used for staff selection
     */
    class StaffSelectedHandler implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * This override keeps track of any selected staff 
         * from the spinner.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes staffProvider.listStaff directly, which holds only while the adapter
            // shows that list in the same order.
            TimeBlockFragment.this.currentStaff = staffProvider.listStaff.get(pos);
        }
    }

    /**
     * This listener is used to setup the radio buttons.
     */
    class StatusChangedHandler implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any checked id other than Busy writes Free, so toggling a Booked block turns it into
            // Free or Busy.
            if (checkedId == R.id.timeblock_radio_busy) {
                TimeBlockFragment.this.currentTimeBlock.status = TimeBlockStatus.Busy;
            } else TimeBlockFragment.this.currentTimeBlock.status = TimeBlockStatus.Free;
        }
    }

    /**
     * 
     * Handle clicks on all time and date pickers to display a dialog
     * and change the underlying value according to the user's input.
     *
     */
    class PickerEventHandler implements View.OnClickListener {
        /**
         * Intercept and handle the click for each of the three UI elements. 
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.timeblock_label_date:
                DialogFragment  dateFragment = new DatePickerFragment();
                dateFragment.setTargetFragment(TimeBlockFragment.this, 0);
                dateFragment.show(getFragmentManager(), "datePicker");
                break;

                // Time button #1 is used to set TimeBlock.start
            case R.id.timeblock_label_from:
                DialogFragment  timeFromFragment = new TimePickerFragment();
                timeFromFragment.setTargetFragment(TimeBlockFragment.this, 0);
                timeFromFragment.show(getFragmentManager(), "timePicker");
                // show() only commits a fragment transaction, so this state is already set when
                // the dialog's onCreateDialog reads it.
                state = State.From; // Switch the state to From
                break;

                // Time button #2 is used to set TimeBlock.end
            case R.id.timeblock_label_to:
                DialogFragment  timeToFragment = new TimePickerFragment();
                timeToFragment.setTargetFragment(TimeBlockFragment.this, 0);
                timeToFragment.show(getFragmentManager(), "timePicker");
                state = State.To; // Switch the state to To
                break;
            }
        }
    }

    /**
     * This dialog edits the start or end time of the time block 
     * and reports any change into the parent TimeBlockFragment, its target. It is static and
     * public, so that the framework can create it again when the activity is recreated.
     *
     */
    public static class TimePickerFragment  extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TimeBlockFragment host = (TimeBlockFragment)getTargetFragment();
            // Use the edited time as the default values for the picker
            Calendar calendar = Calendar.getInstance();
            // The dialog opens on the start or the end according to the state set by the button
            // that was clicked.
            if (host.state == State.From)
                calendar.setTime(host.currentTimeBlock.start);
            else calendar.setTime(host.currentTimeBlock.end);

            // HOUR_OF_DAY gives 0 to 23 whatever display format the dialog uses.
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * This method is called to dispatch time input into a specific section of the time block
         * according to wich time picker switch made by the user. If not State.From, then currentTimeBlock.end 
         * is set to the input otherwise currentTimeBlock.start is set.
         * 
         * @param view The TimePicker object.
         * @param hour Hour captured from the timepicker hour.
         * @param minute Minute captured from the timepicker minute.
         */
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            TimeBlockFragment host = (TimeBlockFragment)getTargetFragment();
            if (host.state == State.From) {
                Calendar c = Calendar.getInstance();
                c.setTime(host.currentTimeBlock.start);
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                host.currentTimeBlock.start = c.getTime();

            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(host.currentTimeBlock.end);
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                host.currentTimeBlock.end = c.getTime();
            }

            // Only hour and minute change; the date stays. Passing the start through setDate
            // leaves both ends as set, because the duration is measured after the change. Moving
            // From to 11:00 with the end at 10:30 leaves minus half an hour, which isValid then
            // rejects.
            host.updateUiFromDate(host.currentTimeBlock.start);
        }
    }

    /**
     * This dialog edits the date of the time block 
     * and reports any change into the parent TimeBlockFragment, its target. Static and public
     * for the same reason as TimePickerFragment.
     *
     */
    public static class DatePickerFragment extends DialogFragment
    implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TimeBlockFragment host = (TimeBlockFragment)getTargetFragment();
            // Use the event date as the default date in the picker. 
            final Calendar c = Calendar.getInstance();
            // The date dialog never changes state. It opens on the start's date only if the last
            // time dialog was for From; otherwise, including before any time dialog, it opens on
            // the end's date.
            if (host.state == State.From)
                c.setTime(host.currentTimeBlock.start);
            else c.setTime(host.currentTimeBlock.end);

            // Then we extract the numerical values of the Calendar data members.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it, this fragment being its listener.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Both ends take the chosen day while keeping their own time of day, since set(year,
            // month, day) leaves hour and minute as they were. month is zero-based as the picker
            // gives it.
            TimeBlockFragment host = (TimeBlockFragment)getTargetFragment();
            Calendar timeStart = Calendar.getInstance();
            timeStart.setTime(host.currentTimeBlock.start);
            timeStart.set(year, month, day);

            Calendar timeEnd = Calendar.getInstance();
            timeEnd.setTime(host.currentTimeBlock.end);
            timeEnd.set(year, month, day);

            host.currentTimeBlock.start = timeStart.getTime();
            host.currentTimeBlock.end = timeEnd.getTime();
            host.updateUiFromDate(host.currentTimeBlock.start);
        }
    }
}
