/*
 * Lets an administrator edit a business's weekly work hours on a calendar fragment. init wires a
 * picker dialog and registers this view as the ScheduleFragment's listener, and it must succeed
 * before any other method runs, since it sets nearly every field. setMerchantSchedule keeps the
 * incoming group as the original and copies its entries into an editable group that the fragment
 * displays. Calendar taps open the picker to add or edit hours, or a dialog to delete them. Each
 * change starts or updates an action mode that counts modifications; when it ends, the edits are
 * either handed to the view listener to apply or rolled back from the original group.
 */
package com.eldano.merchant.business;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.BusinessFragment;
import com.eldano.merchant.R;
import com.eldano.merchant.calendar.CalendarEvents;
import com.eldano.merchant.calendar.CalendarModel;
import com.eldano.merchant.calendar.ScheduleFragment;
import com.eldano.merchant.calendar.SchedulePickerDialog;
import com.eldano.model.Appointment;
import com.eldano.model.Business;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.eldano.model.TimeBlock;
import com.eldano.model.WorkHour;
import com.eldano.model.WorkHourGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Receives calendar touches from the ScheduleFragment through CalendarEvents.ViewListener; only
 * the calendar span callbacks and onLoading do work here.
 */
public class ViewSchedule
    extends BusinessView
    implements CalendarEvents.ViewListener {
  private static final String     TAG                        = "ViewSchedule";

  /**
   * Bundle keys used by onSaveInstanceState and onRestoreState; both methods must use the same
   * keys.
   */
  private final static String STATE_WORKHOUR_GROUP = "stateWorkHourGroup";
  private final static String STATE_WORKHOUR_GROUP_ORI = "stateWorkHourGroupOriginal";
  private final static String STATE_WORKHOUR       = "stateWorkHour";
  private final static String STATE_DATA_CHANGED   = "stateDataChanged";
  private final static String STATE_MODIF_COUNT    = "stateModifCount";
  private final static String STATE_ACTION_CANCEL  = "stateActionCancel";

  private EldanoActivity           parentActivity;
  private Resources               res;
  private ActionMode              actionMode;
  private ActionModeHandler       actionModeHandler;
  /**
   * Tells onDestroyActionMode whether to roll back (true) or apply (false), and is reset to false
   * once the action mode ends.
   */
  private boolean                 actionModeCancelled;
  private boolean                 dataSourceChanged;
  private Calendar                calendar;
  private SchedulePickerDialog    pickerDialog;
  /**
   * The entry being edited in the picker; onTimeSet removes it from the list before adding the
   * edited copy, and it is cleared when an empty slot is clicked.
   */
  private WorkHour                currentWorkHour;
  private CalendarModel.Span      currentSpan;
  /**
   * Number of adds, edits and deletions in the current action mode, shown as its subtitle and
   * reset to 0 when the mode ends.
   */
  private int                     modificationCount;
  private EldanoApp                eldanoApp;

  private ScheduleFragment        scheduleFragment;
  /**
   * Editable group that the fragment displays; its list starts as a copy of the original's list,
   * but the WorkHour objects are shared.
   */
  private WorkHourGroup           businessHours;
  /**
   * Schedule last passed to setMerchantSchedule, used to restore the editable list when changes
   * are discarded.
   */
  private WorkHourGroup           businessHoursOriginal;
  private TextView				  txtDetails;

  public ViewSchedule(Context context) {
    super(context);
    createLayout(context);
  }

  public ViewSchedule(Context context, AttributeSet attrs) {
    super(context, attrs);
    createLayout(context);
  }

  public ViewSchedule(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    createLayout(context);
  }

  private void createLayout(Context context) {
  }

  @Override
  public boolean init(EldanoActivity parentActivity) {
    // Without a profile the session is closed and false is returned before the remaining fields
    // are set, so the caller must not use the view afterwards.
    eldanoApp = (EldanoApp) parentActivity.getApplication();

    Profile profile = eldanoApp.getSession().getProfile();
    if(profile == null){
      eldanoApp.closeSession(parentActivity, true);
      return false;
    }
    this.parentActivity = parentActivity;
    res = getResources();
    // Shared scratch calendar used to build the one-hour start and end times for the picker.
    calendar = Calendar.getInstance();
    txtDetails = (TextView) findViewById(R.id.calendar_business_label_schedule_mode);
    dataSourceChanged = false;
    actionMode = null;
    actionModeHandler = new ActionModeHandler();
    actionModeCancelled = false;
    modificationCount = 0;

    pickerDialog = new SchedulePickerDialog();
    pickerDialog.setDialogListener(new WorkHourPickerListener());

    // The cast requires the fragment with this id to be a ScheduleFragment; if none is found, f is
    // null and the next line throws.
    Fragment f = parentActivity.getSupportFragmentManager().findFragmentById(
        R.id.business_schedule_fragment);
    scheduleFragment = (ScheduleFragment) f;
    scheduleFragment.setViewListener(this);
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The editing state survives recreation through the Bundle, but the ActionMode object itself
    // is not saved.
    outState.putBoolean(STATE_DATA_CHANGED, dataSourceChanged);
    outState.putParcelable(STATE_WORKHOUR, currentWorkHour);
    outState.putParcelable(STATE_WORKHOUR_GROUP, businessHours);
    outState.putParcelable(STATE_WORKHOUR_GROUP_ORI, businessHoursOriginal);
    outState.putInt(STATE_MODIF_COUNT, modificationCount);
    outState.putBoolean(STATE_ACTION_CANCEL, actionModeCancelled);
  }

  @Override
  public void onRestoreState(Bundle savedState) {
    // Keys missing from the Bundle give false, 0 or null.
    dataSourceChanged = savedState.getBoolean(STATE_DATA_CHANGED);
    currentWorkHour = savedState.getParcelable(STATE_WORKHOUR);
    businessHours = savedState.getParcelable(STATE_WORKHOUR_GROUP);
    businessHoursOriginal = savedState.getParcelable(STATE_WORKHOUR_GROUP_ORI);
    modificationCount = savedState.getInt(STATE_MODIF_COUNT);
    actionModeCancelled = savedState.getBoolean(STATE_ACTION_CANCEL);
  }

  @Override
  public void onAttachedToFlipper() {
    super.onAttachedToFlipper();
    // Re-entering the flipper clears the changed flag without touching the lists.
    dataSourceChanged = false;
  }

  @Override
  public void onDetachedFromFlipper() {
    super.onDetachedFromFlipper();
  }

  @Override
  public void setBusiness(Business business) {}

  @Override
  public void setMerchantSchedule(WorkHourGroup schedules) {
	  // A null group is logged and ignored, which leaves the previous editable list and original
	  // in place.
	  super.setMerchantSchedule(schedules);
    if (schedules == null) {
      Log.e(TAG, "setMerchantSchedule: Can't set a null work hour group.");
    } else {
      // Keep the original schedule to restore when discarding the changes.
      businessHoursOriginal = schedules;
      if (businessHours == null) {
        businessHours = new WorkHourGroup();
      } else {
        // The existing group object is reused, so the fragment, which already holds this
        // reference, sees the new contents.
        businessHours.listWorkHours.clear();
      }
      // Copies the list so that removals and additions during editing leave the original list
      // intact for rollback.
      businessHours.listWorkHours.addAll(businessHoursOriginal.listWorkHours);

      scheduleFragment.onBusinessSchedulesChanged(businessHours);
      dataSourceChanged = false;
    }
  }

  public ArrayList<WorkHour> getSchedule() {
    // Returns the live editable list rather than a copy when one exists, so callers see and can
    // change pending edits.
    return (businessHours == null) ? new ArrayList<WorkHour>() : businessHours.listWorkHours;
  }

  public boolean hasDataSourceChanged() {
    return dataSourceChanged;
  }

  // --------------------------------------------------------------------------
  // ViewListener interface methods
  // --------------------------------------------------------------------------
  @Override
  public void onDateChanged(Date date) {}

  @Override
  public void onDayOfWeekPressed(Date date) {}

  @Override
  public void onDayOfMonthPressed(Date date) {}

  @Override
  public void onAppointmentClicked(Appointment appointment) {}

  @Override
  public void onAppointmentLongClicked(Appointment appointment) {}

  @Override
  public void onTimeBlockClicked(TimeBlock timeBlock) {}

  @Override
  public void onTimeBlockLongClicked(TimeBlock timeBlock) {}

  @Override
  public void onCalendarClicked(CalendarModel.Span span) {
    // Only admins react to clicks; this assumes the session profile is still non-null, as init
    // checked.
    if (eldanoApp.getSession().getProfile().isAdmin()){
      currentWorkHour = null;
      currentSpan = span;

      switch (span.type) {
        case Available: {
          // clear() resets every field, so only the hour of day is set; for example hod 9 gives
          // 09:00 to 10:00 on the cleared date.
          calendar.clear();
          calendar.set(Calendar.HOUR_OF_DAY, span.hod);
          Date s = calendar.getTime();
          calendar.add(Calendar.MINUTE, 60);
          Date e = calendar.getTime();
          pickerDialog.setTime(span.dow, s, e);
          // currentSpan was just set to span, so addNewWorkHour repeats the same time setup before
          // showing the picker.
          addNewWorkHour();
        }
          break;
        case TimeBlock:
          // Skipped while the picker is showing, so the edit/delete menu and the picker never
          // appear together.
          if (!pickerDialog.isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setTitle(R.string.calendar_dialog_schedule_title);
            // WorkHourClickListener maps item 0 to edit and item 1 to delete, so the string array
            // must list them in that order.
            builder.setItems(R.array.calendar_dialog_timeblock_options, new WorkHourClickListener(span.workHour));
            builder.setPositiveButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            Dialog dialog = builder.create();
            dialog.show();
          }
          break;
      }
    }
  }

  @Override
  public void onCalendarLongClicked(CalendarModel.Span span) {
    if (eldanoApp.getSession().getProfile().isAdmin()){
      switch (span.type) {
        case Available:
          // Nothing to do when long pressing on an empty area.
          break;
      }
    }
  }

  @Override
  public void onStaffSelectionChanged(Staff staff) {}

  @Override
  public void onLoading(boolean loading) {
    // Forward the loading state to the parent's loading listener.
    if (loadingListener != null) {
      loadingListener.onLoading(loading);
    }
  }

  // --------------------------------------------------------------------------
  // Public Methods
  // --------------------------------------------------------------------------

  /**
   * Displays the business' schedule picker dialog to add a new working hour.
   */
  public void addNewWorkHour() {
    // Showing an already added DialogFragment again would fail, so a second request is dropped.
    if (pickerDialog.isAdded()) {
      return;
    }

    // Without a clicked span, the picker keeps whatever time it was last given.
    if (currentSpan != null) {
      calendar.clear();
      calendar.set(Calendar.HOUR_OF_DAY, currentSpan.hod);
      Date s = calendar.getTime();
      calendar.add(Calendar.MINUTE, 60);
      Date e = calendar.getTime();
      pickerDialog.setTime(currentSpan.dow, s, e);
    }

    pickerDialog.setType(SchedulePickerDialog.SchedulePickerDialogType.NEW);
    pickerDialog.show(parentActivity.getSupportFragmentManager(), "workHours");
  }

  /**
   * Displays the business schedule picker dialog initialized with the details of a specific working
   * hour on a specific day of week.
   * 
   * @param wh A {@link WorkHour} instance from {@link #businessHours}
   */
  private void showWorkHour(WorkHour wh) {
    if (wh == null) {
      Log.e(TAG, "showWorkHour: Can't display the work hours as the one provided is null.");
    } else {
      if (pickerDialog.isAdded()) {
        return;
      }
      // Remembered so that onTimeSet replaces this entry instead of adding a duplicate.
      currentWorkHour = wh;
      pickerDialog.setTime(wh.weekday, wh.start, wh.end);
      pickerDialog.setType(SchedulePickerDialog.SchedulePickerDialogType.EDIT);
      pickerDialog.show(parentActivity.getSupportFragmentManager(), "workHours");
    }
  }

  private void deleteWorkHour(WorkHour wh) {
    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
    DialogInterface.OnClickListener listener = new ApproveDeletionClickListener(wh);
    builder.setTitle(res.getString(R.string.calendar_dialog_schedule_delete_title));
    // wh.weekday is used directly as an index, so it must fall within the schedule_dow array.
    String[] dowData = getResources().getStringArray(R.array.schedule_dow);
    String message = 
        String.format(res.getString(R.string.calendar_dialog_schedule_delete_message), 
        dowData[wh.weekday]);
    builder.setMessage(message);
    // Both buttons share one listener, which acts only on BUTTON_POSITIVE; "No" just closes the
    // dialog.
    builder.setNegativeButton(R.string.common_button_no, listener);
    builder.setPositiveButton(R.string.common_button_yes, listener);
    Dialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Handles when the back button was pressed. Undo changes and stop the schedule editing.
   * 
   * If no changes were made, just pressing the back button returns to the summary view.
   */
  public void onBackPressed() {
    // With no pending edits, back returns to the summary; otherwise it finishes the action mode as
    // a cancel, and onDestroyActionMode rolls the edits back.
    if(actionMode == null){
      this.viewListener.onViewStateChanged(BusinessFragment.ViewState.Summary);
    }
    else {
      actionModeCancelled = true;
      if (actionMode != null) {
        actionMode.finish();
      }
    }
  }

  public void destroy() {
    // Finish with the cancel flag set, so pending edits are discarded. This happens before the
    // fields below are cleared, because the destroy callback reads eldanoApp, businessHours and
    // txtDetails.
    if(actionMode != null){
      actionModeCancelled = true;
      actionMode.finish();
      actionMode = null;
    }
    // Clears references after the action mode is finished; the view cannot be used again without
    // calling init.
    eldanoApp = null;
    parentActivity = null;
    res = null;
    calendar = null;
    currentWorkHour = null;
    currentSpan = null;
	  if(businessHours != null){
		  // Clears the editable list, which the fragment may still reference; the original list is
		  // left as is.
		  businessHours.listWorkHours.clear();
		  businessHours.listWorkHours = null;
		  businessHours = null;
	  }
    scheduleFragment = null;
  }

  // --------------------------------------------------------------------------
  // Private Classes
  // --------------------------------------------------------------------------
  public class ActionModeHandler
      implements
      ActionMode.Callback {

    /**
     * Handles the action bar items; returning false for unknown ids lets other handlers process
     * them.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      boolean eventHandled = true;
      switch (item.getItemId()) {
        case R.id.item_add_timeblock:
          ViewSchedule.this.addNewWorkHour();
          break;
        case R.id.item_cancel_changes:
          // Same as back: mark as cancelled, then finish so that onDestroyActionMode discards the
          // edits.
          actionModeCancelled = true;
          if (actionMode != null) {
            actionMode.finish();
          }
          break;

        default:
          eventHandled = false;
          break;
      }
      return eventHandled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.getMenuInflater();
      // Builds the menu with the add and cancel-changes items handled in onActionItemClicked.
      inflater.inflate(R.menu.business_action_schedule, menu);
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Runs on every finish, including the system done button, where the flag is false and
      // pending changes are applied.
      if (!actionModeCancelled) {
        if (ViewSchedule.this.hasDataSourceChanged()) {
          // Save the new schedule(s).
          eldanoApp.toastSuccess(
              eldanoApp.getString(R.string.calendar_toast_schedule_changes_being_applied),
              Toast.LENGTH_SHORT);
          // The listener does the actual saving; the flag is cleared so the same changes are not
          // applied twice.
          viewListener.onApplyChanges();
          dataSourceChanged = false;
        }
      } else {
        if (businessHours != null) {
          // Undo all the modifications that were done to the data source and refresh the fragment.
          businessHours.listWorkHours.clear();
          // Rebuilds the editable list from the original, undoing adds, edits, merges and
          // deletions in one step.
          businessHours.listWorkHours.addAll(businessHoursOriginal.listWorkHours);
          scheduleFragment.onBusinessSchedulesChanged(businessHours);
          dataSourceChanged = false;
        }
        eldanoApp.toastWarning(
            eldanoApp.getString(R.string.calendar_toast_schedule_changes_discarded),
            Toast.LENGTH_LONG);
      }

      // Exit the schedule, hence the action mode.
      txtDetails.setText(R.string.calendar_schedule_title_business_hours_review);
      modificationCount = 0;
      actionModeCancelled = false;
      actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false means the menu needs no update after creation.
      return false;
    }
  }

  /**
   * Confirms a deletion chosen from the time-block menu; it holds the entry to remove.
   */
  class ApproveDeletionClickListener
      implements DialogInterface.OnClickListener {
    private WorkHour workHour;

    public ApproveDeletionClickListener(WorkHour wh) {
      workHour = wh;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case Dialog.BUTTON_POSITIVE: {
          // List.remove(Object) uses WorkHour.equals and removes only the first matching entry.
          businessHours.listWorkHours.remove(this.workHour);
          scheduleFragment.onBusinessSchedulesChanged(businessHours);
          dataSourceChanged = true;
          // The first change starts the action mode and swaps the guide text; later changes only
          // update the count.
          if (actionMode == null) {
            // Switch the guide button to cancel button and show the action
            // title.
            actionMode = parentActivity.startActionMode(actionModeHandler);
            actionMode.setTitle(R.string.common_menu_save);
            String txt =
                getResources().getString(R.string.calendar_schedule_title_business_hours_dismiss);
            Spanned guideText = Html.fromHtml(txt, new HtmlImageGetter(), null);
            txtDetails.setText(guideText);
          }
          // The count picks the plural form, for example 3 gives the "3 modifications" style form
          // of common_action_modifs.
          modificationCount++;
          String modifs =
              getResources().getQuantityString(R.plurals.common_action_modifs, modificationCount,
                  modificationCount);
          actionMode.setSubtitle(modifs);

        }
          break;
      }
    }
  }

  private class HtmlImageGetter
      implements Html.ImageGetter {
    @Override
    public Drawable getDrawable(String source) {
      Drawable d = null;
      // Only the "undo_b" source in the guide HTML gets an image; any other source returns null.
      if (source.equals("undo_b")) {
        int drawId = R.drawable.undo_b;
        d = getResources().getDrawable(drawId);
        // Html.fromHtml draws the image using these bounds, so the drawable's own size is set
        // here.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
      }
      return d;
    }
  }

  /**
   * Private class managing the listener events sent by clicking the working hour dialog items.
   */
  class WorkHourClickListener
      implements DialogInterface.OnClickListener {

    private WorkHour workHour;

    public WorkHourClickListener(WorkHour wh) {
      workHour = wh;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        // Indexes follow the order of items in calendar_dialog_timeblock_options.
        case 0: // Edit
          showWorkHour(this.workHour);
          break;

        case 1: // Delete
          deleteWorkHour(this.workHour);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Private class managing the listener events sent by the schedule picker dialog.
   */
  class WorkHourPickerListener
      implements SchedulePickerDialog.DialogListener {

    @Override
    public void onTimeSet(int dow, Date start, Date end) {

      // The group may not exist yet if no schedule was ever set, so the first picked time creates
      // one.
      if (businessHours == null) {
        businessHours = new WorkHourGroup();
      }
      // A new entry is always built from the picker's values, both when adding and when editing.
      WorkHour whSet = new WorkHour();
      whSet.start = start;
      whSet.end = end;
      whSet.weekday = dow;

      // Remove the original working hour if the user is editing one. The picker will set both the
      // day/start/end values so the original one can be discarded.
      if (currentWorkHour != null) {
        // Removing inside the for-each loop is followed immediately by break, so the loop never
        // advances over the changed list.
        for (WorkHour w : businessHours.listWorkHours) {
          if (w.equals(currentWorkHour)) {
            businessHours.listWorkHours.remove(w);
            break;
          }
        }
      }

      // Add the new working hour, merging with the matching ones if any.
      Iterator<WorkHour> it = businessHours.listWorkHours.iterator();
      while (it.hasNext()) {
        WorkHour wh = it.next();
        if (whSet.shouldMergeWith(wh)) {
          whSet.mergeWith(wh);
          it.remove();
        }
      }

      // Added after merging, so whSet is not compared with itself in the loop above.
      businessHours.listWorkHours.add(whSet);
      dataSourceChanged = true;
      scheduleFragment.onBusinessSchedulesChanged(businessHours);

      // As in deletion, the first change opens the action mode with the save title and the dismiss
      // guide text.
      if (actionMode == null) {
        // Switch the guide button to cancel button and show the action
        // title.
        actionMode = parentActivity.startActionMode(actionModeHandler);
        actionMode.setTitle(R.string.common_menu_save);

        String txt = getResources().getString(R.string.calendar_schedule_title_business_hours_dismiss);
        Spanned guideText = Html.fromHtml(txt, new HtmlImageGetter(), null);
        txtDetails.setText(guideText);
      }
      // Counts this pick as one modification, even when it merged several existing entries.
      modificationCount++;
      String modifs =
          getResources().getQuantityString(R.plurals.common_action_modifs, modificationCount, 
        		  modificationCount);
      actionMode.setSubtitle(modifs);

    }
  }
}
