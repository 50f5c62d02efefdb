/*
 * Stores per-user settings through the Persistence base class, in a file whose name is the prefix
 * followed by the user id, so each user keeps separate values. Each setting has a setter and a
 * getter that call the base class's typed put and get helpers with one key string and a default
 * for when no value has been stored. The stored values cover a first-run flag, whether the
 * assistant and each tip have been shown, the last selected menu, the calendar mode and a set of
 * closed section names.
 */
package com.eldano.merchant;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class UserPersistence extends Persistence
{
    // Persistence members
    private static final String TAG = "UserPreferences";

    /**
     * Changing this prefix changes every user's file name, so values saved under the old name
     * would no longer be read.
     */
    private static      String FILENAME_PREFIX = "com.eldano.merchant.user_";

    // Key to use for the persistence of key information
    private static String FIRST_EXECUTION             = "firstExecution";
    private static String ASSITANT_DISPLAYED          = "assistantDisplayed";
    private static String LAST_SELECTED_MENU          = "lastSelectedMenu";
    private static String TIPS_DISPLAYED_STAFF_NEW    = "tipsDisplayedStaffNew";
    private static String TIPS_DISPLAYED_STAFF_SCHED  = "tipsDisplayedStaffSchedule";
    private static String TIPS_DISPLAYED_CAL_ENTER    = "tipsDisplayedCalendarEnter";
    private static String TIPS_DISPLAYED_SERVICE_NEW  = "tipsDisplayedServiceNew";
    private static String TIPS_DISPLAYED_APPT_NEW     = "tipsDisplayedAppointmentNew";
    private static String TIPS_DISPLAYED_BIZ          = "tipsDisplayedBusiness";
    private static String TIPS_DISPLAYED_BIZ_SCHEDULE = "tipsDisplayedBusinessSchedule";
    private static String TIPS_DISPLAYED_CLIENT       = "tipsDisplayedClient";
    private static String TIPS_DISPLAYED_ALERT        = "tipsDisplayedAlerts";

    private static String CALENDAR_LAST_MODE  = "calendarLastMode";
    private static String SECTION_CLOSED      = "sectionClosed";

    /**
     * CTOR that sets the correct  filename when the persistence file is read
     * @param ctx       Context to use (generally the Activity)
     * @param userId    Current user id
     */
    public UserPersistence(Context ctx, int userId)
    {
        // For example, user id 42 reads and writes the file "com.eldano.merchant.user_42".
        super(ctx, FILENAME_PREFIX + String.valueOf(userId));
    }

    public void setFirstExecution(boolean isFirst)
    {
        putBoolean(FIRST_EXECUTION, isFirst);
    }

    public boolean getFirstExecution()
    {
        // Defaults to true, so a user with no stored value counts as running the app for the first
        // time.
        return getBoolean(FIRST_EXECUTION, true);
    }

    public void setLastSelectedMenu(MenuState menu)
    {
        // The menu is stored as its integer value and turned back into a MenuState by
        // MenuState.fromInteger in the getter.
        putInt(LAST_SELECTED_MENU, menu.getValue());
    }

    public MenuState getLastSelectedMenu()
    {
        // When nothing has been stored, the Calendar menu's value is used, so a new user starts on
        // Calendar.
        return MenuState.fromInteger(getInt(LAST_SELECTED_MENU, MenuState.Calendar.getValue()));
    }

    public void setAssistantDisplayed(boolean displayed)
    {
        putBoolean(ASSITANT_DISPLAYED, displayed);
    }

    public boolean getAssistantDisplayed()
    {
        // Defaults to false, as do every tip flag below, so the assistant and the tips count as
        // not yet shown until they are set.
        return getBoolean(ASSITANT_DISPLAYED, false);
    }

    public void setTipDisplayedStaffNew(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_STAFF_NEW, displayed);
    }

    public boolean getTipDisplayedStaffNew()
    {
        return getBoolean(TIPS_DISPLAYED_STAFF_NEW, false);
    }

    public void setTipDisplayedStaffSchedule(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_STAFF_SCHED, displayed);
    }

    public boolean getTipDisplayedStaffSchedule()
    {
        return getBoolean(TIPS_DISPLAYED_STAFF_SCHED, false);
    }

    public void setTipDisplayedCalendar(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_CAL_ENTER, displayed);
    }

    public boolean getTipDisplayedCalendar()
    {
        return getBoolean(TIPS_DISPLAYED_CAL_ENTER, false);
    }

    public void setTipDisplayedServiceNew(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_SERVICE_NEW, displayed);
    }

    public boolean getTipDisplayedServiceNew()
    {
        return getBoolean(TIPS_DISPLAYED_SERVICE_NEW, false);
    }

    public void setTipDisplayedAppointmentNew(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_APPT_NEW, displayed);
    }

    public boolean getTipDisplayedAppointmentNew()
    {
        return getBoolean(TIPS_DISPLAYED_APPT_NEW, false);
    }

    public void setTipDisplayedBusiness(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_BIZ, displayed);
    }

    public boolean getTipDisplayedBusiness()
    {
        return getBoolean(TIPS_DISPLAYED_BIZ, false);
    }

    public void setTipDisplayedBusinessSchedule(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_BIZ_SCHEDULE, displayed);
    }

    public boolean getTipDisplayedBusinessSchedule()
    {
        return getBoolean(TIPS_DISPLAYED_BIZ_SCHEDULE, false);
    }

    public void setCalendarMode(int state)
    {
        putInt(CALENDAR_LAST_MODE, state);
    }

    public int getCalendarMode()
    {
        // Returns 0 when no mode has been saved; the meaning of the number belongs to the caller
        // that stores it.
        return getInt(CALENDAR_LAST_MODE, 0);
    }

    public void setTipDisplayedClient(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_CLIENT, displayed);
    }

    public boolean getTipDisplayedClient()
    {
        return getBoolean(TIPS_DISPLAYED_CLIENT, false);
    }

    public void setTipDisplayedAlerts(boolean displayed)
    {
        putBoolean(TIPS_DISPLAYED_ALERT, displayed);
    }

    public boolean getTipDisplayedAlerts()
    {
        return getBoolean(TIPS_DISPLAYED_ALERT, false);
    }

    public void setSectionClosed(Set<String> closed)
    {
        // Stores the whole set under one key, so each call replaces the previously saved set.
        putStringSet(SECTION_CLOSED, closed);
    }

    public Set<String> getSectionClosed() {
        // Returns a new empty set when nothing has been stored, so callers get an empty set in
        // place of null for a missing value.
        return getStringSet(SECTION_CLOSED, new HashSet<String>());
    }
}
