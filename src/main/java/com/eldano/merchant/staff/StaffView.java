/*
 * Base class for views that show one staff member, holding the view and loading listeners that
 * subclasses notify. Subclasses build their UI in init and bind data in setStaff, and may override
 * the state hooks.
 */
package com.eldano.merchant.staff;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.eldano.merchant.EldanoActivity;
import com.eldano.model.Staff;
import com.eldano.ui.EldanoView;

public abstract class StaffView extends EldanoView 
{
	private static final String TAG = "StaffView";
	
	protected StaffEvents.LoadingListener loadingListener;
	protected StaffEvents.ViewListener viewListener;
	

	public StaffView(Context context) 
	{
		super(context);
	}

	public StaffView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public StaffView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * A null argument is logged and ignored, so the previously set listener, if any, stays in
	 * place.
	 */
	public void setViewListener(StaffEvents.ViewListener l) 
	{
		if (l == null)
        {
            Log.w(TAG, "setViewListener: Attempting to set a null StaffEvent.ViewListener to the StaffView.");
        }
        else
        {
        	this.viewListener = l;
        }
	}
	
	/**
	 * Same null handling as setViewListener: a warning, and the current listener is kept.
	 */
	public void setLoadingListener(StaffEvents.LoadingListener l)
    {
    	if (l == null)
        {
            Log.w(TAG, "setLoadingListener: Attempting to set a null StaffEvent.LoadingListener to the StaffView.");
        }
        else
        {
        	this.loadingListener = l;
        }
    }
	
	/**
	 * Returns whether the view is ready; setStaff should only follow a true result.
	 */
	public abstract boolean init(EldanoActivity eldanoActivity);
	public abstract void setStaff(Staff s);
	
	/**
	 * No-op by default; subclasses that keep state override these.
	 */
	public void onSaveInstanceState(Bundle b) 
	{    
	} 
	 
	public void onRestoreInstanceState(Bundle b) 
	{   		
	}
}
