package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Profile;
import com.eldano.model.Schedule;
import com.eldano.model.ScheduleMode;
import com.eldano.model.WorkHourGroup;
import com.eldano.ui.ViewPagerSherlockFragment;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;

/**
 * Shows either business hours or a staff work schedule on a ScheduleCanvas, chosen by
 * scheduleMode. Schedules arrive through the StaffProviderEvents.ScheduleListener callbacks and
 * reach the canvas only once isLayoutReady is set.
 */
public class ScheduleFragment extends ViewPagerSherlockFragment implements CalendarEvents.LayoutListener,
    StaffProviderEvents.ScheduleListener {
  // Managed fragment states
  public static final String STATE_BUSINESS = "stateBusiness";
  public static final String STATE_MODE = "stateMode";
  public static final String STATE_SCROLL = "stateScroll";
  public static final String STATE_SELECTOR = "stateSelector";
  public static final String STATE_WORKHOURS = "stateWorkhours";

  private static final String TAG = "ScheduleFragment";

  private WorkHourGroup businessSchedule;
  private boolean hasSelectorEnabled;
  private LinearLayout headerLayout;
  // Flag indicating if view has been successfully created and is ready
  // for update.
  private boolean isLayoutReady;
  private View mainLayout;
  private ScrollView mainScroll;
  private Profile profile;
  private ScheduleCanvas scheduleCanvas;
  private ScheduleMode scheduleMode;
  private int scrollPosY;
  protected StaffProvider staffProvider;
  protected CalendarEvents.ViewListener viewListener; // External activity listener.
  private WorkHourGroup workSchedule;

  // View ids of the week day labels, filled in onCreateView(). The
  // position in the array associated with the day of week follows
  // Java conventions where Sunday = 0.
  private int[] HEADER_DOW = {
      R.id.calendar_label_dow_sunday_name, R.id.calendar_label_dow_monday_name,
      R.id.calendar_label_dow_tuesday_name, R.id.calendar_label_dow_wednesday_name,
      R.id.calendar_label_dow_thursday_name, R.id.calendar_label_dow_friday_name,
      R.id.calendar_label_dow_saturday_name,};

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    EldanoApp app = (EldanoApp) activity.getApplication();
    staffProvider = app.getDataProvider().getStaff();
    profile = app.getSession().getProfile();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Flag the view as not ready for update.
    isLayoutReady = false;

    // Initialize the fragment state.
    if (savedInstanceState != null) { // Restore existing fragment.
      // The restored scroll offset is applied again in onResume. onLayoutChanged keeps it instead
      // of the canvas default.
      scrollPosY = savedInstanceState.getInt(STATE_SCROLL);
      hasSelectorEnabled = savedInstanceState.getBoolean(STATE_SELECTOR);
      scheduleMode = (ScheduleMode) savedInstanceState.getSerializable(STATE_MODE);
      // Either schedule may come back null if no update arrived before the state was saved.
      businessSchedule = savedInstanceState.getParcelable(STATE_BUSINESS);
      workSchedule = savedInstanceState.getParcelable(STATE_WORKHOURS);
    } else { // Create a new fragment.
      scrollPosY = 0;

      // Get the arguments, e.g. the fragment pager is likely to pass
      // fragments with their respective initialization parameters as
      // arguments when being instantiate.
      Bundle bundle = getArguments();
      if (bundle != null) {
        // Initialize the selector with the flag provided by the parent container.
        hasSelectorEnabled = bundle.getBoolean(STATE_SELECTOR);

        // Initialize the schedule mode passed as bundle.
        scheduleMode = (ScheduleMode) bundle.getSerializable(STATE_MODE);
      } else {
        // If there is no arguments, set the fragment with default
        // values.
        if (profile.isAdmin()) {
          // profile is set in onAttach, which runs before onCreate. For a non-admin profile the
          // selector keeps its default of false.
          hasSelectorEnabled = true; // Don't lock staff schedule.
        }
        scheduleMode = ScheduleMode.Business; // Show business hours by default.
        // businessSchedule also stays null until onBusinessSchedulesChanged delivers one.
        workSchedule = null; // There is no schedule by default.
      }
    }

  }

  @SuppressLint("NewApi")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Load the main fragment layout.
    mainLayout = inflater.inflate(R.layout.calendar_fragment_schedule, container, false);

    // Enable software layer for views.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    mainScroll = (ScrollView) mainLayout.findViewById(R.id.calendar_scrollview_schedule);
    headerLayout = (LinearLayout) mainLayout.findViewById(R.id.view_schedule_header);

    // Set DOW names based on current locale.
    String[] dowNames = FormatUtils.getDayOfWeekShortNames();
    // dowNames must hold at least seven names in the same Sunday-first order as HEADER_DOW,
    // because both use the same index i.
    for (int i = 0; i < HEADER_DOW.length; i++) {
      TextView dow = (TextView) headerLayout.findViewById(HEADER_DOW[i]);
      dow.setText(dowNames[i]);
    }

    // Initialize the canvas.
    scheduleCanvas = (ScheduleCanvas) mainLayout.findViewById(R.id.view_schedule_canvas);
    // The view listener and selector flag may have been set before the view existed. They are
    // stored in fields and applied to the canvas here.
    scheduleCanvas.setLayoutListener(this);
    scheduleCanvas.setViewListener(viewListener);
    scheduleCanvas.enableSelector(hasSelectorEnabled);

    return mainLayout;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Save the current item state.
    savedInstanceState.putInt(STATE_SCROLL, mainScroll.getScrollY());
    savedInstanceState.putBoolean(STATE_SELECTOR, hasSelectorEnabled);
    savedInstanceState.putSerializable(STATE_MODE, scheduleMode);
    savedInstanceState.putParcelable(STATE_BUSINESS, businessSchedule);
    savedInstanceState.putParcelable(STATE_WORKHOURS, workSchedule);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Post the scroll position.
    setScrollPos(0, scrollPosY);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Save the scroll position.
    scrollPosY = mainScroll.getScrollY();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The posted scroll runnable checks mainScroll for null because these references are cleared
    // here.
    mainLayout = null;
    mainScroll = null;
    headerLayout = null;
    if (scheduleCanvas != null) {
      scheduleCanvas.destroy();
      scheduleCanvas = null;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // staffProvider is cleared both here and in onDetach.
    staffProvider = null;

    workSchedule = null;
    scheduleMode = null;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    staffProvider = null;
  }

  /**
   * Called by the canvas once its layout is done. If the schedule for the current mode has not
   * arrived yet, the change callbacks push it later because isLayoutReady is now true.
   */
  @Override
  public void onLayoutChanged(View view) {
    // Pass the schedule to the canvas based on the desired mode.
    switch (scheduleMode) {
      case Business:
        if (businessSchedule != null) {
          scheduleCanvas.prepareWorkSchedules(businessSchedule.listWorkHours);
        }
        break;
      case Schedule:
        if (workSchedule != null) {
          scheduleCanvas.prepareWorkSchedules(workSchedule.listWorkHours);
        }
        break;
    }

    // The fragment content is ready for update.
    isLayoutReady = true;

    // Initialize the position of the scroller.
    CalendarModel.WeekParams viewParams = scheduleCanvas.getViewParams();
    // The canvas default applies only when no scroll position was restored or set.
    if (scrollPosY == 0) {
      scrollPosY = viewParams.getDefaultScrollY();
    }
    setScrollPos(0, scrollPosY);
  }

  /**
   * Stores a clone so later changes to the provider's object do not alter what the canvas shows. A
   * null schedule clears the stored copy, and nothing is pushed to the canvas.
   */
  @Override
  public void onBusinessSchedulesChanged(WorkHourGroup businessSchedule) {
    Log.i(TAG, "onMerchantSchedulesChanged: The list of merchant schedules has been updated.");

    // Clone the list of schedules since it's very likely to become out
    // of sync after being modified.
    this.businessSchedule = businessSchedule == null ? null : businessSchedule.clone();

    // But if the layout is ready.
    if (isLayoutReady && this.businessSchedule != null) {
      // Pass the list of schedules to the canvas.
      scheduleCanvas.prepareWorkSchedules(this.businessSchedule.listWorkHours);
    }
  }

  /**
   * Unlike the business callback, schedule must be non-null because clone() is called on it
   * unconditionally.
   */
  @Override
  public void onWorkSchedulesChanged(WorkHourGroup schedule) {
    Log.i(TAG, "onWorkSchedulesChanged: The list of work schedules has been updated.");
    // Clone the list of schedules since it's very likely to become out
    // of sync after being modified.
    workSchedule = schedule.clone();

    // But if the layout is ready.
    if (isLayoutReady) {
      // Pass the list of schedules to the canvas.
      scheduleCanvas.prepareWorkSchedules(workSchedule.listWorkHours);
    }
  }

  // Note that this method is necessary since the schedule fragment
  // implements ScheduleListener.
  @Override
  public void onCalendarSchedulesChanged(ArrayList<Schedule> list) {
  }

  /**
   * Only stores the mode. The canvas picks it up on the next onLayoutChanged.
   */
  public void setScheduleMode(ScheduleMode scheduleMode) {
    this.scheduleMode = scheduleMode;
  }

  /**
   * A null listener is logged and ignored, so any previous listener stays. If the canvas does not
   * exist yet, onCreateView applies the stored listener.
   */
  public void setViewListener(CalendarEvents.ViewListener listener) {
    if (listener == null) {
      Log.w(TAG, "setViewListener: Attempting to set a null ViewListener to the CalendarFragment.");
    } else {
      this.viewListener = listener;
      if (scheduleCanvas != null) {
        scheduleCanvas.setViewListener(this.viewListener);
      }
    }
  }

  /**
   * Notify the view listener that loading has started.
   */
  public void invalidate() {
    // Only reports loading to the listener. It does not redraw anything.
    if (viewListener != null) {
      viewListener.onLoading(true);
    }
  }

  /**
   * Enable the selector from the schedule canvas.
   * 
   * @param enable true to enable the selector, false otherwise.
   */
  public void enableSelector(boolean enable) {
    // The flag is kept so that onCreateView applies it to a canvas created later, and so that it
    // survives in saved state.
    this.hasSelectorEnabled = enable;
    if (scheduleCanvas != null) {
      scheduleCanvas.enableSelector(hasSelectorEnabled);
    }
  }

  /**
   * Scrolls the calendar view to the new position. Note that the
   * calendar always scroll vertically. Horizontal stay the same.
   * 
   * @param x pos the x position of the scroll view.
   * @param y pos the y position of the scroll view.
   */
  public void setScrollPos(int x, int y) {
    // Set the latest scroll position is a valid value is provided.
    if (y >= 0) {
      // A negative y keeps the last stored position. For example, setScrollPos(0, -1) re-applies
      // the previous offset.
      scrollPosY = y;
    }

    // The scroll is posted so it runs after pending layout. The x argument is ignored. mainScroll
    // must already exist when this is called.
    mainScroll.post(new Runnable() {
      @Override
      public void run() {
        if (mainScroll != null) {
          mainScroll.scrollTo(0, scrollPosY); // Only adjust the view vertically.
        }
      }
    });
  }

}
