/*
 * A 12-hour time picker built from three NumberPickers (hour, five-minute step and AM/PM) that
 * keeps a Date in step with what they show. init binds the pickers to display arrays built in
 * createLayout, and the setTime overloads push a value into them. Each user change runs a ripple
 * step and then updateTime, which rebuilds the Date from all three picker indices and notifies the
 * TimeChangedListener. Minute wraps carry into the hour, and hour moves between 11 and 12 flip
 * AM/PM, as on a clock.
 */
package com.eldano.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.eldano.merchant.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A time picker with 3 separate dial and number pickers.
 * The event listener is called every time a value is modified and therefore
 * the time changes.
 */
public class TimePicker extends LinearLayout {
    private static final String TAG = "TimePicker";

    private static final int AM = 0;
    private static final int PM = 1;

    private Date currentTime;

    /**
     * Static, so every TimePicker shares it; each constructor outside edit mode assigns a fresh
     * instance.
     */
    private static Calendar calendar;

    private int hours;
    private int minutes;
    private int ampm;

    private NumberPicker pickerHours;
    private NumberPicker pickerMinutes;
    private NumberPicker pickerUnits;

    private String[] hoursData;
    private String[] minutesData;
    private String[] unitsData;

    private TimeChangedListener timeChangedListener;

    public TimePicker(Context context) {
        super(context);
        createLayout(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }



    private void createLayout(Context context) {
        if (!isInEditMode()) {
            calendar = Calendar.getInstance();
            currentTime = calendar.getTime();

            hoursData = new String[12];
            for (int i = 0; i < 12; i++)
                hoursData[i] = String.valueOf(i + 1);

            // Twelve five-minute steps, "00" through "55"; picker index i stands for i * 5
            // minutes.
            minutesData = new String[12];
            for (int i = 0; i < 12; i++)
                minutesData[i] = String.format("%02d", i * 5);

            // The index order must match Calendar.AM and Calendar.PM, because the picker value is
            // passed straight to Calendar.AM_PM.
            unitsData = getResources().getStringArray(R.array.schedule_time_units);
        }
    }

    /**
     * Needs the child pickers from the layout, so call it after inflation and before either
     * setTime.
     */
    public void init() {
        pickerHours = (NumberPicker) findViewById(R.id.time_picker_hour);
        pickerHours.setDisplayedValues(hoursData);
        pickerHours.setMinValue(0);
        pickerHours.setMaxValue(hoursData.length - 1);
        // Blocks focus on the pickers' inner text fields, so values change only by scrolling.
        pickerHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerHours.setOnValueChangedListener(new HourValueChangedListener());

        pickerMinutes = (NumberPicker) findViewById(R.id.time_picker_minutes);
        pickerMinutes.setDisplayedValues(minutesData);
        pickerMinutes.setMinValue(0);
        pickerMinutes.setMaxValue(minutesData.length - 1);
        pickerMinutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerMinutes.setOnValueChangedListener(new MinuteValueChangedListener());

        pickerUnits = (NumberPicker) findViewById(R.id.time_picker_units);
        pickerUnits.setDisplayedValues(unitsData);
        pickerUnits.setMinValue(0);
        pickerUnits.setMaxValue(unitsData.length - 1);
        pickerUnits.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerUnits.setOnValueChangedListener(new UnitValueChangedListener());
    }

    public void destroy() {
        currentTime = null;
        timeChangedListener = null;
    }

    public Date getTime() {
        return currentTime;
    }

    public void setTime(Date d) {
        if (d == null) {
            Log.e(TAG, "setTime: Can't set a null date.");
            return;
        }
        currentTime = d;
        calendar.setTime(currentTime);

        // Calendar.HOUR runs 0 to 11, and the hour picker index is the shown hour minus one.
        hours = calendar.get(Calendar.HOUR);
        pickerHours.setValue(hours - 1);

        minutes = calendar.get(Calendar.MINUTE);
        // Minutes are truncated to their step: 37 gives index 7, which shows "35".
        pickerMinutes.setValue(minutes / 5);

        ampm = calendar.get(Calendar.AM_PM);
        pickerUnits.setValue(ampm);
    }

    public void setTime(int h, int m, int tod) {
        if (h < 1 || h > 12) {
            Log.e(TAG, "setTime: The provided hour is in valid.");
        }
        else if (m < 0 || m >= 60) {
            Log.e(TAG, "setTime: The provided minutes is in valid.");
        }
        else if (tod < 0 || tod > 1) {
            Log.e(TAG, "setTime: The provided AM_PM (Time of Day) is in valid.");
        }
        else {
            hours = h;
            minutes = m;
            ampm = tod;

            // clear resets every field, so only the hour, minute and AM/PM applied next make up
            // the time.
            calendar.clear();
            calendar.add(Calendar.HOUR, hours);
            calendar.add(Calendar.MINUTE, minutes);
            calendar.set(Calendar.AM_PM, ampm);

            currentTime = calendar.getTime();

            // picker index 0 shows hour 1
            pickerHours.setValue(hours - 1);
            pickerMinutes.setValue(minutes / 5);
            pickerUnits.setValue(ampm);
        }
    }

    public void setTimeChangedListener(TimeChangedListener l) {
        timeChangedListener = l;
    }








    /**
     * Updates the data being held based on the UI.
     */
    private void updateTime() {
        // Picker index 11 shows "12", which Calendar.HOUR stores as 0; index 0 shows "1" and stays
        // 1.
        int hours   = pickerHours.getValue() + 1;
        if (hours == 12)    hours = 0;
        int minutes = pickerMinutes.getValue() * 5;
        int units   = pickerUnits.getValue();
        // Clearing first drops the date part, so currentTime holds only the time of day on the
        // epoch day in the calendar's time zone.
        calendar.clear();
        calendar.set(Calendar.HOUR,     hours);
        calendar.set(Calendar.MINUTE,   minutes);
        calendar.set(Calendar.AM_PM,    units);
        currentTime = calendar.getTime();
        if (timeChangedListener != null)
            timeChangedListener.onTimeChanged(currentTime);
    }

    /**
     * Indices 10 and 11 show "11" and "12", so stepping across them in either direction flips AM
     * and PM; for example, 11 AM moved to 12 becomes 12 PM.
     */
    private void rippleHoursChange(int oldVal, int newVal) {
        if ((oldVal == 11 && newVal == 10) || (oldVal == 10 && newVal == 11)) {
            int unitIndex = pickerUnits.getValue() == 1 ? 0 : 1;
            pickerUnits.setValue(unitIndex);
        }
    }

    private void rippleMinutesChange(int oldVal, int newVal) {
        // Minutes wrapping from "55" to "00" advance the hour, and from "00" back to "55" move it
        // back, wrapping between 12 and 1 at the picker ends.
        if (oldVal == 11 && newVal == 0) {
            int hourIndex = pickerHours.getValue();
            int maxIndex = pickerHours.getMaxValue();
            if (hourIndex == maxIndex)
                pickerHours.setValue(pickerHours.getMinValue());
            else
                pickerHours.setValue(hourIndex + 1);
            // Passes the hour move on, so 11:55 stepping to 12:00 also flips AM/PM.
            rippleHoursChange(hourIndex, pickerHours.getValue());
        }
        else if (oldVal == 0 && newVal == 11) {
            int hourIndex = pickerHours.getValue();
            int minIndex = pickerHours.getMinValue();
            if (hourIndex == minIndex)
                pickerHours.setValue(pickerHours.getMaxValue());
            else
                pickerHours.setValue(hourIndex - 1);
            rippleHoursChange(hourIndex, pickerHours.getValue());
        }
    }










    class HourValueChangedListener implements NumberPicker.OnValueChangeListener {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // The ripple runs first so that updateTime reads the pickers already adjusted.
            rippleHoursChange(oldVal, newVal);
            updateTime();
        }
    }

    class MinuteValueChangedListener implements NumberPicker.OnValueChangeListener {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            rippleMinutesChange(oldVal, newVal);
            updateTime();
        }
    }

    class UnitValueChangedListener implements NumberPicker.OnValueChangeListener {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // An AM/PM change needs no ripple; the time is just rebuilt.
            updateTime();
        }
    }






    public interface TimeChangedListener {
        public void onTimeChanged(Date time);
    }
}
