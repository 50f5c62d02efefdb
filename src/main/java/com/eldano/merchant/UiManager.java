/*
 * Keeps the app's current menu selection and passes changes on to registered listeners. The class
 * is itself a MenuEventListener: a press reported to it updates menuState and calls every
 * registered listener, in registration order, only when the state actually changes. It also holds
 * a fixed list of layout ids that isContentLayout checks, and in debug builds it logs the display
 * metrics once at construction.
 */
package com.eldano.merchant;

import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;

public class UiManager implements MenuEventListener
{
	//
	// Constants
	//
	private static final String TAG = "UiManager";
	/**
	 * Layout ids accepted by isContentLayout; the lookup is a linear scan, so order does not
	 * matter.
	 */
	public static final int[] SUPPORTED_LAYOUTS = new int[] { 
		R.layout.user_activity,
		R.layout.bill_activity,
		R.layout.business_activity,
		R.layout.calendar_activity,
		R.layout.calendar_fragment_agenda,
		R.layout.calendar_fragment_day,
		R.layout.calendar_fragment_week,
		R.layout.calendar_fragment_month,
		R.layout.timeblock_activity,
		R.layout.appointment_activity,
		R.layout.staff_list_activity,
		R.layout.staff_activity,
		R.layout.service_list_activity,
		R.layout.service_group_activity,
		R.layout.service_activity,
		R.layout.client_list_activity,
		R.layout.client_activity,
		R.layout.alert_list_activity,
		R.layout.alert_activity,
		R.layout.alert_openbooking_activity,
		R.layout.alert_dispatch_activity,
		R.layout.help_activity,
		R.layout.activity_camera
	};
	
	//
	// Members
	//
	private EldanoApp eldanoApp;
	private MenuState menuState;
	private ArrayList<MenuEventListener> listMenuListeners;
	
	public UiManager(EldanoApp app)
	{
		eldanoApp = app;
		// Starts in Calendar, so a first press of Calendar notifies no listener.
		menuState = MenuState.Calendar;
		listMenuListeners = new ArrayList<MenuEventListener>();
		
		if(eldanoApp.isDebug())
		{
			DisplayMetrics metrics = eldanoApp.getResources().getDisplayMetrics();
			StringBuilder builder = new StringBuilder();
			
			builder.append("Screen W: " + metrics.widthPixels + "\n");
			builder.append("Screen H: " + metrics.heightPixels + "\n");
			builder.append("Density: " + metrics.density + " dpi" + "\n");
			builder.append("Density W: " + metrics.xdpi + " dpi" + "\n");
			builder.append("Density H: " + metrics.ydpi + " dpi");
			
			Log.i(TAG, "Display metrics: " + "\n" + builder.toString());
		}
	}
	
	@Override
    public void onMenuEventPressed(MenuState menuState)
	{
		// Repeated presses of the current entry are dropped, so listeners hear each change only
		// once.
		if(this.menuState != menuState)
		{
			this.menuState = menuState;
			
			notifyMenuEventListeners();
		}
    }
	
	//
	// Getter Setter
	//
	public MenuState getMenuState()
	{
		return menuState;
	}
	
	//
	// Helper Functions
	//
	protected boolean isContentLayout(int layoutId)
	{
		boolean result = false;
		
		// A resource id of 0 is never a real layout, so it returns false without scanning.
		if(layoutId != 0)
		{
			for(int supported : SUPPORTED_LAYOUTS)
			{
				if(supported == layoutId)
				{
					result = true;
					
					break;
				}
			}
		}
		
		return result;
	}
	
	public void registerMenuEventListener(MenuEventListener listener)
	{
		if(listener == null)
			throw new IllegalArgumentException("Can't provide a null MenuEventListener object.");
		
		// Duplicates are not checked: a listener added twice is notified twice, and one unregister
		// removes only its first occurrence.
		listMenuListeners.add(listener);
	}
	
	public void unregisterMenuEventListener(MenuEventListener listener)
	{
		if(listener == null)
			throw new IllegalArgumentException("Can't provide a null MenuEventListener object.");
		
		listMenuListeners.remove(listener);
	}
	
	public void notifyMenuEventListeners()
	{
		// Listeners must not register or unregister from inside this callback, since the for-each
		// iterator over the ArrayList would then throw ConcurrentModificationException.
		for(MenuEventListener listener : listMenuListeners)
		{
			listener.onMenuEventPressed(menuState);
		}
	}
}
