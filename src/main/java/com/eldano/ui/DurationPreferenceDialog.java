/*
 * Lets the user choose a duration as a count plus a unit (minutes, hours or days) in a dialog with
 * two NumberPickers, stores the total as minutes, and shows the count and unit as the preference
 * summary. Every change of count and unit goes through setValue, which on its first effective
 * change rewrites the minutes into the largest whole unit, then persists minutes, copies count and
 * unit into the extras bundle and refreshes the summary. onBindDialogView sets the count picker's
 * range from the current unit, IndexValueChangedListener resets that range when the unit picker
 * moves, and onDialogClosed reads both pickers back on OK. Instance state carries bounds, count
 * and unit across recreation.
 */
package com.eldano.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.eldano.merchant.R;

public class DurationPreferenceDialog extends DialogPreference {
	/**
	 * Unit codes double as indexes into the unit picker and the duration_units array, so that
	 * array's entries must come in this order.
	 */
	private static final int MINUTES = 0;
	private static final int HOURS = 1;
	private static final int DAYS = 2;
	
    /**
     * HOURS is 1 here, so this works out to 8 * 1 * 60 = 480.
     */
    private static final int DEFAULT_MAX_VALUE = 8 * HOURS * 60;//480;
    private static final int DEFAULT_MAX_MINUTES = 90;
    private static final int DEFAULT_MAX_HOURS = 36;
    private static final int DEFAULT_MAX_DAYS = 365;
    
    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_MIN_MINUTES = 1;
    private static final int DEFAULT_MIN_HOURS = 1;
    private static final int DEFAULT_MIN_DAYS = 1;
    
    /**
     * Read as minutes when nothing is persisted or no default is declared; 15 divides by neither
     * 1440 nor 60, so it stays 15 minutes after the unit rewrite.
     */
    private static final int DEFAULT_VALUE = 15;

	private NumberPicker durationPicker;
	private NumberPicker unitPicker;
	private String[] durationUnits;
	private int durationValue;
	private int unitValue;
	private int mMaxValue;
    private int mMinValue;	
	/**
	 * Set by the first effective setValue call so that only the first value is rewritten into its
	 * largest whole unit.
	 */
	private boolean isTimeOptimized = false;

	public DurationPreferenceDialog(Context context) {
		this(context, null);
	}
	
	 public DurationPreferenceDialog(Context context, AttributeSet attrs) {
	        super(context, attrs);

	        durationUnits = null;

	        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
	                R.styleable.NumberPickerDialogPreference, 0, 0);
	        try {
	            // With the default minimum of 0 and the starting count of 0, setValue sees no
	            // change and does nothing; a positive min attribute instead triggers the first
	            // change, which uses up the one-time unit rewrite before onSetInitialValue runs.
	            setMinValue(a.getInteger(R.styleable.NumberPickerDialogPreference_min,
	                    DEFAULT_MIN_VALUE));
	            setMaxValue(a.getInteger(R.styleable.NumberPickerDialogPreference_max,
	            		DEFAULT_MAX_VALUE));
	        } finally {
	            a.recycle();
	        }

	        setDialogLayoutResource(R.layout.setting_duration_picker_dialog);
	        setPositiveButtonText(android.R.string.ok);
	        setNegativeButtonText(android.R.string.cancel);

	        setDialogIcon(null);
	    }
	 
	 @Override
	 protected void onSetInitialValue(boolean restore, Object defaultValue) {
	     // The incoming value is in minutes and the unit is still MINUTES unless an earlier call
	     // changed it; a persisted 120, for example, passes through the first-change rewrite,
	     // becomes 2 hours and is persisted again as 120.
	     setValue(restore ? getPersistedInt(DEFAULT_VALUE) : (Integer) defaultValue, unitValue);
	 }
	
	 @Override
	 protected Object onGetDefaultValue(TypedArray a, int index) {
	         // Reads the declared default as an int, falling back to 15 minutes.
	         return a.getInt(index, DEFAULT_VALUE);
	 }
	
	 @Override
	 protected void onBindDialogView(View view){
	 	super.onBindDialogView(view);
	 	final TextView dialogMessageText = (TextView)view.findViewById(R.id.text_dialog_message);
	        dialogMessageText.setText(getDialogMessage()); 
	        

	        // Initialize value NumberPicker
	        durationPicker = (NumberPicker)view.findViewById(R.id.number_picker);
	       // Sets the count range from the unit: hours 1 to 36, days 1 to 365, anything else 1 to
	       // 90. This overwrites the same fields the min and max attributes filled, so after
	       // binding getMinValue and getMaxValue report the unit's range.
	       switch (unitValue)
	        {
	        case HOURS :
	        	mMinValue = DEFAULT_MIN_HOURS;
	            mMaxValue = DEFAULT_MAX_HOURS;
	            break;
	        case DAYS :
	        	mMinValue = DEFAULT_MIN_DAYS;
	            mMaxValue = DEFAULT_MAX_DAYS;
	           
	        	break;
	        default:	        	
	        	mMinValue = DEFAULT_MIN_MINUTES;
	            mMaxValue = DEFAULT_MAX_MINUTES;
	            break;
	        }   
	        
	        durationPicker.setMinValue(mMinValue);
	        durationPicker.setMaxValue(mMaxValue);
	        durationPicker.setValue(durationValue);
	        // Blocking descendant focus keeps the picker's inner text field from taking focus and
	        // opening the keyboard.
	        durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	                
	        // Initialize unit NumberPicker
	        unitPicker = (NumberPicker)view.findViewById(R.id.index_picker);
	        // The array is loaded from resources only if setDurationUnits has not supplied one;
	        // the picker index is read back as the unit code.
	        if (durationUnits == null) {
	            durationUnits = getContext().getResources().getStringArray(R.array.duration_units);
	        }
	        unitPicker.setMinValue(0);
	        unitPicker.setMaxValue(durationUnits.length - 1);
	        unitPicker.setDisplayedValues(durationUnits);
	        unitPicker.setValue(unitValue);
	        unitPicker.setOnValueChangedListener(new IndexValueChangedListener());
	        unitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

	        // With a single unit there is nothing to switch to, so the unit picker is disabled.
	        if (durationUnits.length == 1) {
	            unitPicker.setEnabled(false);
	        }
	 }
	 
	 public int getMinValue() {
	        return mMinValue;
	    }

	    /**
	     * Raising the minimum lifts the current count to at least the new bound through setValue;
	     * the unit is kept.
	     */
	    public void setMinValue(int minValue) {
	        mMinValue = minValue;
	        setValue(Math.max(durationValue, mMinValue), unitValue);
	    }

	    public int getMaxValue() {
	        return mMaxValue;
	    }

	    /**
	     * Lowering the maximum caps the current count the same way, keeping the unit.
	     */
	    public void setMaxValue(int maxValue) {
	        mMaxValue = maxValue;
	        setValue(Math.min(durationValue, mMaxValue), unitValue);
	    }

	    public int getValue() {
	        return durationValue;
	    }

	    /**
	     * Does nothing unless the value or the unit differs. The duration is persisted in minutes;
	     * the count and its unit live in the extras bundle and the saved instance state.
	     */
	    public void setValue(int value, int unit) {
	        if (value != durationValue || unit != unitValue) {
	        	durationValue = value;
	        	unitValue = unit;        	
	            
	        	// Only the first effective change is rewritten into the largest whole unit; later
	        	// calls keep the count and unit exactly as given.
	        	if (!isTimeOptimized) {
	        		optimizeInitialTimeUnit(durationValue);
	        		isTimeOptimized = true;
	        	}
	        	
	            // Converts back to minutes: days multiply by 1440, hours by 60, minutes by 1, so 3
	            // hours persists as 180.
	            persistInt(durationValue * (unitValue == DAYS ? 60 * 24 : unitValue == HOURS ? 60 : 1));

	            Bundle b = getExtras();
	            b.putInt("durationValue", durationValue);
	            b.putInt("unitValue", unitValue);
	            updateUi();

	            // notifyChanged lets the preference list redraw with the new summary.
	            notifyChanged();
	        }
	    }

	    public void setDurationUnits(String[] data) {
	        // A null array is ignored and the current one is kept.
	        if (data != null) {
	            durationUnits = data;
	        }
	    }

	    @Override
	    protected void onDialogClosed(boolean positiveResult) {
	        super.onDialogClosed(positiveResult);

	        if (positiveResult) {
	            int numberPickerUnit = unitPicker.getValue();
	            int numberPickerValue = durationPicker.getValue(); 

	            // The change listener receives only the picker's count, not the unit; if it
	            // accepts, count and unit are stored together. The summary is refreshed either
	            // way.
	            if (callChangeListener(numberPickerValue)) {
	                setValue(numberPickerValue, numberPickerUnit);
	            }
	            updateUi();
	        }
	    }

	    @Override
	    protected Parcelable onSaveInstanceState() {
	        final Parcelable superState = super.onSaveInstanceState();

	        // Packs bounds, count and unit alongside the superclass state.
	        final SavedState myState = new SavedState(superState);
	        myState.minValue = getMinValue();
	        myState.maxValue = getMaxValue();
	        myState.value = getValue();
	        myState.unitValue = unitValue;

	        return myState;
	    }

	    @Override
	    protected void onRestoreInstanceState(Parcelable state) {
	        // Only an exact SavedState is unpacked; null or any other state goes straight to the
	        // superclass.
	        if ((state == null) || !state.getClass().equals(SavedState.class)) {
	            super.onRestoreInstanceState(state);
	            return;
	        }

	        final SavedState myState = (SavedState) state;
	        // Bounds are replayed before the value, and each bound setter may clamp the count
	        // through setValue before the saved count and unit are applied.
	        setMinValue(myState.minValue);
	        setMaxValue(myState.maxValue);
	        setValue(myState.value, myState.unitValue);

	        super.onRestoreInstanceState(myState.getSuperState());
	    }

	    /** A {@link Parcelable Parcelable state} stored in this DialogPreference */
	    private static class SavedState extends Preference.BaseSavedState {
	        int minValue;
	        int maxValue;
	        int value;
	        int unitValue;

	        public SavedState(Parcel source) {
	            super(source);
	            // Fields are read in the same order writeToParcel writes them: min, max, count,
	            // unit.
	            minValue = source.readInt();
	            maxValue = source.readInt();
	            value = source.readInt();
	            unitValue = source.readInt();
	        }

	        public SavedState(Parcelable superState) {
	            super(superState);
	        }

	        @Override
	        public void writeToParcel(Parcel dest, int flags) {
	            super.writeToParcel(dest, flags);
	            dest.writeInt(minValue);
	            dest.writeInt(maxValue);
	            dest.writeInt(value);
	            dest.writeInt(unitValue);
	        }

	        /**
	         * CREATOR lets Android rebuild the state from a parcel through the Parcel constructor.
	         */
	        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
				public SavedState createFromParcel(Parcel source) {
					return new SavedState(source);
				}
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	    }

	    /**
	     * Rewrites a minute total into the largest unit that divides it evenly: 2880 becomes 2
	     * days, 120 becomes 2 hours, 90 stays 90 minutes.
	     */
	    private void optimizeInitialTimeUnit(int value) 
	    {	    	 
	    	int days = value / (60 * 24);	    	 
	    	int dayValue = days * 60 * 24;
	    	
	    	if (value - dayValue == 0) {
	    		durationValue = days;
	    		unitValue = DAYS;
	    	} else {
	    		int hours = value / 60;	    	 
	    		int hourValue = hours * 60;
	    	
	    		if (value - hourValue == 0) {
	    			durationValue = hours;	
	    			unitValue = HOURS;
	    		} else {
	    			durationValue = value;
	    			unitValue = MINUTES;
	    		}
	    	}	    	
	    }
	   
	    private void updateUi() {
	        // Builds the count, a space and the unit word, choosing the singular resource only
	        // when the count is 1; 2 hours gives "2 " followed by the plural hours string.
	        String summary = String.valueOf(durationValue);
	        String temp;

	        switch (unitValue) {
	            case DAYS:
	            	if (durationValue == 1) {
	            		temp = getContext().getString(R.string.common_metrics_day);
	            	} else {
	            		temp = getContext().getString(R.string.common_metrics_days);
	            	}
	            	break;
	            
	            case HOURS:
	                if (durationValue == 1) {
	                    temp = getContext().getString(R.string.common_metrics_hour);
	                } else {
	                    temp = getContext().getString(R.string.common_metrics_hours);
	                }
	                break;

	            default:
	                if (durationValue == 1) {
	                    temp = getContext().getString(R.string.common_metrics_minute);
	                } else {
	                    temp = getContext().getString(R.string.common_metrics_minutes);
	                }
	                break;
	        }

	        summary = new StringBuilder(summary).append(" ").append(temp).toString();
	        setSummary(summary);
	    }

	    /**
	     * When the unit picker moves, the count picker gets the new unit's range and a value
	     * clamped into it; switching from minutes to hours with a stored count of 90 yields 36.
	     */
	    class IndexValueChangedListener implements NumberPicker.OnValueChangeListener {
	        @Override
	        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	        	// The initial bounds are replaced in every branch; any index other than 0 or 1
	        	// takes the days range.
	        	int min = DEFAULT_MIN_MINUTES;
	            int max = DEFAULT_MAX_MINUTES;
	            
	            switch (newVal) 
	            {
	            case MINUTES :
	            	min = DEFAULT_MIN_MINUTES;
	            	max = DEFAULT_MAX_MINUTES;
	            	break;
	            case HOURS :
	            	min = DEFAULT_MIN_HOURS;
	            	max = DEFAULT_MAX_HOURS;	
	            	break;
	            default:	            	
	            	min = DEFAULT_MIN_DAYS;
	            	max = DEFAULT_MAX_DAYS;
	            	break;
	            }
	            
	            
	            // The carried count comes from the stored durationValue, not from what the count
	            // picker currently shows.
	            int value = Math.max(min, Math.min(getConvertedValue(oldVal, newVal), max));
	            
	            durationPicker.setMinValue(min);
	            durationPicker.setMaxValue(max);
	            durationPicker.setValue(value);
	        }

			/**
			 * Returns the stored count unscaled whenever the old and new units differ, and 0 when
			 * they are equal, which the caller then lifts to the range minimum of 1.
			 */
			private int getConvertedValue(int oldVal, int newVal) {
				int returnValue = 0;
				
				switch (newVal) 
	            {
	            case MINUTES :
	            	switch (oldVal)
	            	{
	            	case HOURS :
	            	case DAYS :
	            		if (durationValue < 0) {
	            				            			
	            		}
	            		if (durationValue > DEFAULT_MAX_MINUTES) {
	            			
	            		}
		            	returnValue = durationValue;
	            		break;
	            	}
	            	
	            	break;
	            case HOURS :
	            	switch (oldVal)
	            	{	  
	            	case MINUTES :
	            	case DAYS :
	            		if (durationValue < 0) {
	            				            			
	            		}
	            		if (durationValue > DEFAULT_MAX_HOURS) {
	            			
	            		}
		            	returnValue = durationValue;
	            		break;
	            	}
	            	break;
	            default:
		            	switch (oldVal)
		            	{
		            	case MINUTES :
		            	case HOURS :
		            	    if (durationValue < 0) {
	            				            			
	            			}
	            			if (durationValue > DEFAULT_MAX_DAYS) {
	            				
	            			}
			            	returnValue = durationValue;
				            break;
		            	}
		            	break;
	            }
				
				return returnValue;
			}
	    }
}
