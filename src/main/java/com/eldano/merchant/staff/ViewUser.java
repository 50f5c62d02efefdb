/*
 * A staff view with no content of its own: init only checks that the session has a profile,
 * closing the session and returning false when it doesn't, and setStaff ignores the staff it
 * receives.
 */
package com.eldano.merchant.staff;

import android.content.Context;
import android.util.AttributeSet;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.model.Profile;
import com.eldano.model.Staff;

public class ViewUser extends StaffView
{
    public ViewUser(Context context)
	{
		super(context);
		createLayout(context);
	}
	
	public ViewUser(Context context, AttributeSet attrs)
	{ 
		super(context, attrs);
		createLayout(context);
	}
	
	public ViewUser(Context context, AttributeSet attrs, int defStyle)
	{ 
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	
	private void createLayout(Context context)
	{

	}
	
	
	/**
	 * Unlike ViewSummary, nothing is looked up or stored here, so success only means a profile
	 * exists.
	 */
	@Override
	public boolean init(EldanoActivity activity)
	{
		boolean initialized = false;
		EldanoApp eldanoApp = (EldanoApp)activity.getApplication();	
		Profile currentProfile = eldanoApp.getSession().getProfile();
		
		if (currentProfile == null)
		{
			eldanoApp.closeSession(activity, true);
		}
		else
		{
			initialized = true;
		}
		
		return initialized;
	}
	
	
	@Override
	public void setStaff(Staff s)
	{

	}


}
