package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldano.merchant.R;
import com.eldano.ui.TimePicker;
import com.eldano.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for choosing a day of week and a start and end time. The values are returned through
 * DialogListener.onTimeSet only when start is before end.
 */
public class SchedulePickerDialog extends DialogFragment {
  // A type used internally to distinguish the mode of
  // creation/edition of the time picker being displayed.
  public static enum SchedulePickerDialogType {
    NEW, EDIT
  };

  // Default values for the time picker in case no time are provided.
  private static final int DEFAULT_END = 6;
  private static final int DEFAULT_START = 9;

  // Intent used to pass information between the dialog and its parent
  // component.
  public static final String INTENT_SELECTION = "selection";

  private static final String TAG = "SchedulePickerDialog";

  private View btnDOWNext;
  private View btnDOWPrev;
  private Calendar calendar;
  private DialogListener dialogListener;
  private DialogDOWListener dialogDOWListener;


  // The date/string array containing the name of the days
  // of weeks. The names can be translated based on the user locale.
  private String[] dowData;
  private Date end;
  private TimePicker pickerEnd;
  private TimePicker pickerStart;
  private Date start;

  // The TextView that display the name of the weekday.
  private TextView textDOW;

  // Flag to indicate the parent component of the mode with which the
  // dialog has been initialized and the day of week being modified.
  private SchedulePickerDialogType schedulePickerDialogType;
  private int dowId;

  // The main linear layout of the view.
  private LinearLayout mainLayout;

  public SchedulePickerDialog() {
    // Only HOUR and AM_PM are set below, so the default start and end keep today's date and the
    // current minutes and seconds.
    calendar = Calendar.getInstance();
    schedulePickerDialogType = SchedulePickerDialogType.NEW; // New schedule by default.
    dowId = 1; // Monday by default.

    // Initialize the start time.
    calendar.set(Calendar.HOUR, DEFAULT_START);
    calendar.set(Calendar.AM_PM, Calendar.AM);
    start = calendar.getTime();

    // Initialize the end time.
    calendar.set(Calendar.HOUR, DEFAULT_END);
    calendar.set(Calendar.AM_PM, Calendar.PM);
    end = calendar.getTime();

    // Setup the listener for this dialog.
    dialogDOWListener = new DialogDOWListener();
  }

  /**
   * OnClickListener to trigger the dialog dismissal. This is done if
   * the user decided to not save the current state of the picker
   * represented by the dialog window.
   */
  class CancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Dismiss the dialog.
      dismiss();
    }
  }

  /**
   * Internal OnClickListener that allows to either increment or
   * decrement the day of week of the title of the dialog.
   */
  class DialogDOWListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      if (v != null) {
        if (v.equals(btnDOWPrev)) {
          prevDOW();
        } else if (v.equals(btnDOWNext)) {
          nextDOW();
        }
      }
    }
  }


  public static interface DialogListener {
    public void onTimeSet(int dow, Date start, Date end);
  }

  class SetListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // For an invalid range the listener is not called and a red toast explains why.
      boolean isTimeInvalid = false; // did the user chose an invalid time?
      Date start = getStartTime();
      // getEndTime turns a midnight end into 23:59. For example, 22:00 to 00:00 passes the checks
      // as 22:00 to 23:59.
      Date end = getEndTime();

      // Check if the provided start time is after the end time or
      // equal.
      if (start.after(end)) {
        isTimeInvalid = true;
        Toast toast =
            Toast.makeText(
                getActivity().getApplicationContext(),
                getActivity().getApplicationContext().getString(
                    R.string.calendar_toast_schedule_cannot_start_after_end), Toast.LENGTH_LONG);
        // A host that gives the toast no view of its own shows the text uncoloured.
        if (toast.getView() != null)
          ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.RED);
        toast.show();
      } else if (start.equals(end)) {
        isTimeInvalid = true;
        Toast toast =
            Toast.makeText(getActivity().getApplicationContext(), getActivity()
                .getApplicationContext().getString(R.string.calendar_toast_schedule_cannot_equal),
                Toast.LENGTH_LONG);
        // A host that gives the toast no view of its own shows the text uncoloured.
        if (toast.getView() != null)
          ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.RED);
        toast.show();
      }

      // Pass the new times to the listener only if they have been
      // successfully updated.
      if (!isTimeInvalid) {
        if (dialogListener != null) {
          // dowId is the day shown in the title, which the arrows may have changed in NEW mode.
          dialogListener.onTimeSet(dowId, start, end);
        }

        dismiss();
      }
    }
  }

  @SuppressLint("NewApi")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Get the array of string values representing the days of week.
    dowData = getResources().getStringArray(R.array.schedule_dow);

    // Setup the layout of the dialog window.
    mainLayout =
        (LinearLayout) getActivity().getLayoutInflater().inflate(
            R.layout.calendar_view_schedule_dialog, null);

    // Enable software layer for views.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    textDOW = (TextView) mainLayout.findViewById(R.id.schedule_dow);
    // dowData needs an entry at dowId. setTime accepts 0 to 6, so the array must hold at least
    // seven names.
    textDOW.setText(dowData[dowId]);
    btnDOWPrev = mainLayout.findViewById(R.id.schedule_dow_prev);
    btnDOWNext = mainLayout.findViewById(R.id.schedule_dow_next);

    // Initialize the DOW view based on the dialog type. If a new
    // schedule is being added, then the user is allowed to select the
    // DOW of this new entry. Otherwise the DOW of the schedule to be
    // edited is locked.
    if (schedulePickerDialogType == SchedulePickerDialogType.NEW) {
      // In NEW mode the arrows cycle through the days and wrap at both ends.
      btnDOWPrev.setOnClickListener(dialogDOWListener);
      btnDOWPrev.setVisibility(View.VISIBLE);
      btnDOWNext.setOnClickListener(dialogDOWListener);
      btnDOWNext.setVisibility(View.VISIBLE);
    } else if (schedulePickerDialogType == SchedulePickerDialogType.EDIT) {
      btnDOWPrev.setVisibility(View.GONE);
      btnDOWNext.setVisibility(View.GONE);
    }

    // Setup the Start time picker.
    pickerStart = (TimePicker) mainLayout.findViewById(R.id.schedule_start_time_picker);
    // init() runs before setTime on each picker.
    pickerStart.init();
    pickerStart.setTime(start);

    // Setup the End time picker.
    pickerEnd = (TimePicker) mainLayout.findViewById(R.id.schedule_end_time_picker);
    pickerEnd.init();
    pickerEnd.setTime(end);

    // Create a dialog window based on the layout being setup before.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(mainLayout);
    builder.setPositiveButton(R.string.common_button_set, new SetListener());
    builder.setNegativeButton(R.string.common_button_cancel, new CancelListener());

    // Keep the dialog open on Set so an invalid range can be corrected.
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            new SetListener().onClick(dialog, AlertDialog.BUTTON_POSITIVE);
          }
        });
      }
    });

    // Return the dialog window.
    return dialog;
  }

  @Override
  public void dismiss() {
    // Resets the fields so a reused instance starts from the defaults. clear() writes to the
    // pickers, so dismiss must only follow onCreateDialog.
    super.dismiss();

    // Clear the current state of the dialog window.
    clear();
  }

  public void setType(SchedulePickerDialogType schedulePickerDialogType) {
    this.schedulePickerDialogType = schedulePickerDialogType;
  }

  /**
   * A dow outside 0 to 6 or a null date makes the whole call a no-op apart from the log. A start
   * after end is only logged and is still applied.
   */
  public void setTime(int dow, Date start, Date end) {
    // Check if the day of week is valid.
    if (dow < 0 || dow > 6) {
      Log.e(TAG, "setTime: The provided day of week is invalid. It must be between 0 <= x => 6");
    } else {
      // Check if the start time is valid.
      if (start == null) {
        Log.e(TAG, "setTime: The provided start date is null.");
      } else if (end == null) {
        Log.e(TAG, "setTime: The provided end date is null.");
      } else {
        if (start.after(end)) {
          // Can't provide a start date that is after the end date.
          Log.e(TAG, "setTime: Can't provide a start date that is after the end date.");
        }

        // Set the day of week.
        dowId = dow;

        // Strip the date from the start and the end times. This is
        // done because we only care about the hour and the minutes,
        // not about the day/month/year.

        // Initialize the start time.
        calendar.setTime(start);
        int sHour = calendar.get(Calendar.HOUR);
        int sMinute = calendar.get(Calendar.MINUTE);
        int sAM_PM = calendar.get(Calendar.AM_PM);
        // clear() resets the date to the epoch day and drops seconds. After that, comparing start
        // and end depends only on hour, minute and AM/PM. For example, 2:30 PM on any day becomes
        // HOUR 2, MINUTE 30, PM.
        calendar.clear();
        calendar.set(Calendar.HOUR, sHour);
        calendar.set(Calendar.MINUTE, sMinute);
        calendar.set(Calendar.AM_PM, sAM_PM);
        this.start = calendar.getTime();

        // Update the start picker if ready.
        if (pickerStart != null) {
          pickerStart.setTime(this.start);
        }

        // Initialize the end time.
        calendar.setTime(end);
        int eHour = calendar.get(Calendar.HOUR);
        int eMinute = calendar.get(Calendar.MINUTE);
        int eAM_PM = calendar.get(Calendar.AM_PM);
        calendar.clear();
        calendar.set(Calendar.HOUR, eHour);
        calendar.set(Calendar.MINUTE, eMinute);
        calendar.set(Calendar.AM_PM, eAM_PM);
        this.end = calendar.getTime();

        // Update the end picker if ready.
        if (pickerEnd != null) {
          pickerEnd.setTime(this.end);
        }
      }
    }
  }

  private void clear() {
    // Same defaults as the constructor but with a cleared date. AM_PM is unset for the start, so
    // it falls back to AM.
    dowId = 1;
    calendar.clear();
    calendar.set(Calendar.HOUR, DEFAULT_START);
    start = calendar.getTime();
    pickerStart.setTime(start);
    calendar.clear();
    calendar.set(Calendar.HOUR, DEFAULT_END);
    calendar.set(Calendar.AM_PM, Calendar.PM);
    end = calendar.getTime();
    pickerEnd.setTime(end);
  }

  private void nextDOW() {
    // Wraps forward. With seven names, index 6 goes to 0.
    if (++dowId >= dowData.length) {
      dowId = 0;
    }
    textDOW.setText(dowData[dowId]);
  }

  private void prevDOW() {
    // Wraps backward. Index 0 goes to dowData.length - 1.
    if (--dowId < 0) {
      dowId = dowData.length - 1;
    }
    textDOW.setText(dowData[dowId]);
  }

  private Date getStartTime() {
    // Read the start time from the picker.
    start = pickerStart.getTime();
    return start;
  }

  private Date getEndTime() {
    // Read the end time from the picker.
    end = pickerEnd.getTime();

    // Convert the raw time into a usable calendar object.
    Calendar calendarEnd = Calendar.getInstance();
    calendarEnd.setTime(end);
    // With midnight read as 23:59, an end of 00:00 compares after any start on the same day. For
    // example, 18:00 to 00:00 is returned as 18:00 to 23:59.
    if (DateUtils.isMidnight(calendarEnd)) {
      // An end time at midnight means the end of the day.
      calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
      calendarEnd.set(Calendar.MINUTE, 59);
    }

    return calendarEnd.getTime();
  }

  /**
   * The listener may be null, in which case valid times are discarded on Set.
   */
  public void setDialogListener(DialogListener mListener) {
    this.dialogListener = mListener;
  }
}
