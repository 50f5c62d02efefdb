package com.eldano.merchant.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.ScheduleMode;
import com.eldano.model.Staff;
import com.eldano.ui.ViewPagerSherlockFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager with three fixed pages: 0 business hours, 1 staff schedule, 2 week calendar. Each fragment
 * is created once and identified by a pager tag.
 */
public class ScheduleFragmentAdapter extends FragmentStatePagerAdapter {
  // Fragment tags.
  private static final String FRAGMENT_TAG_BUSINESS_SCHEDULE = "staffBusinessSchedule";
  private static final String FRAGMENT_TAG_CALENDAR = "staffCalendar";
  private static final String FRAGMENT_TAG_SCHEDULE = "staffSchedule";

  private EldanoApp eldanoApp;
  private Staff currentStaff;
  private ScheduleFragment fragmentBusiness;
  private ScheduleFragment fragmentSchedule;
  private WeekFragment fragmentCalendar;

  public ScheduleFragmentAdapter(EldanoApp app, FragmentManager fm) {
    super(fm);
    this.eldanoApp = app;

    // support-v4 r7 has no FragmentManager.getFragments(): only the fragments this adapter creates
    // are known, so every page fragment is created below.
    List<Fragment> fragments = new ArrayList<Fragment>();
    fragmentBusiness =
        (ScheduleFragment) findFragmentByPagerTag(fragments, FRAGMENT_TAG_BUSINESS_SCHEDULE);
    fragmentSchedule = (ScheduleFragment) findFragmentByPagerTag(fragments, FRAGMENT_TAG_SCHEDULE);
    fragmentCalendar = (WeekFragment) findFragmentByPagerTag(fragments, FRAGMENT_TAG_CALENDAR);

    // Initialize the fragments if not present.
    if (fragmentBusiness == null) {
      // The fragment tag needs to be set manually since the setTag()
      // method is not accessible from the outside world.
      fragmentBusiness = new ScheduleFragment();
      // The tag must match the constant used in the lookup above, or a restored fragment will not
      // be found.
      fragmentBusiness.setPagerTag(FRAGMENT_TAG_BUSINESS_SCHEDULE);

      // Build the fragment initialization parameters.
      Bundle arguments = new Bundle();
      arguments.putSerializable(ScheduleFragment.STATE_MODE, ScheduleMode.Business);
      // The business hours page is read-only, while the schedule page below enables the selector.
      arguments.putBoolean(ScheduleFragment.STATE_SELECTOR, false); // Lock the selector.

      // Send them to the fragment right after having constructed it to
      // pass them to onCreate().
      fragmentBusiness.setArguments(arguments);
    }
    if (fragmentSchedule == null) {
      // The fragment tag needs to be set manually since the setTag()
      // method is not accessible from the outside world.
      fragmentSchedule = new ScheduleFragment();
      fragmentSchedule.setPagerTag(FRAGMENT_TAG_SCHEDULE);

      // Build the fragment initialization parameters.
      Bundle arguments = new Bundle();
      arguments.putSerializable(ScheduleFragment.STATE_MODE, ScheduleMode.Schedule);
      arguments.putBoolean(ScheduleFragment.STATE_SELECTOR, true); // Enable the selector.

      // Send them to the fragment right after having constructed it to
      // pass them to onCreate().
      fragmentSchedule.setArguments(arguments);
    }
    if (fragmentCalendar == null) {
      // The fragment tag needs to be set manually since the setTag()
      // method is not accessible from the outside world.
      fragmentCalendar = new WeekFragment();
      fragmentCalendar.setPagerTag(FRAGMENT_TAG_CALENDAR);

      // Build the fragment initialization parameters.
      Bundle arguments = new Bundle();
      arguments.putBoolean(WeekFragment.STATE_SELECTOR, false); // Lock the selector.

      // Turn off the schedule and appointment flags of the calendar.
      arguments.putBoolean(WeekFragment.STATE_SCHEDULE, false);
      arguments.putBoolean(WeekFragment.STATE_APPOINTMENT, false);

      // Send them to the fragment right after having constructed it to
      // pass them to onCreate().
      fragmentCalendar.setArguments(arguments);
    }
  }

  /**
   * Return the fragment associated with a given tag.
   * 
   * @param fragments a list of fragments to be examined.
   * @param pagerTag the tag associated with the fragment to be
   *        returned.
   * @return The fragment associated with the given tag or null if it
   *         was not found.
   */
  private Fragment findFragmentByPagerTag(List<Fragment> fragments, String pagerTag) {
    // Returns the first fragment whose pager tag matches. A null result makes the constructor
    // build a new fragment.
    for (Fragment fragment : fragments) {
      if (fragment instanceof ViewPagerSherlockFragment) {
        ViewPagerSherlockFragment pagerFragment = (ViewPagerSherlockFragment) fragment;
        if (pagerTag.equals(pagerFragment.getPagerTag())) {
          return fragment;
        }
      }
    }
    return null;
  }

  /**
   * After this call getItem returns null and getPageTitle and setStaff cannot run, so the adapter
   * must not be used again.
   */
  public void destroy() {
    eldanoApp = null;
    currentStaff = null;

    fragmentBusiness = null;
    fragmentSchedule = null;
    fragmentCalendar = null;
  }

  @Override
  public Fragment getItem(int index) {
    // Index order must match getPageTitle. Any index outside 0 and 1 maps to the calendar page.
    switch (index) {
      case 0:
        return fragmentBusiness;
      case 1:
        return fragmentSchedule;
      case 2:
      default:
        return fragmentCalendar;
    }
  }

  @Override
  public int getCount() {
    // Must equal the number of pages handled in getItem and getPageTitle.
    return 3;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    String titleLabel;
    switch (position) {
      case 0:
        titleLabel = eldanoApp.getString(R.string.calendar_schedule_title_business_hours);
        break;
      case 1:
        titleLabel = eldanoApp.getString(R.string.calendar_schedule_title_schedule);
        break;
      case 2:
      default:
        titleLabel = eldanoApp.getString(R.string.calendar_schedule_title_calendar);
        break;
    }
    return titleLabel;
  }

  /**
   * Only the calendar page receives the staff.
   */
  public void setStaff(Staff staff) {
    this.currentStaff = staff;

    // Pass the staff to the calendar fragment.
    fragmentCalendar.setStaff(currentStaff);
  }
}
