package com.eldano.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.eldano.merchant.R;

/**
 * Provides a wrapper for ViewFlipper in order to ensure a clean switch
 * between views.
 * 
 *
 */
public class EldanoFlipper extends ViewFlipper {

	private static final String TAG = "EldanoFlipper";
	
	/**
	 * -1 after initView means no child has been shown yet.
	 */
	private int currentViewIndex = 0;
	
	private Animation slideInRight;
	private Animation slideInLeft;
	private Animation slideOutRight;
	private Animation slideOutLeft;
	
	public EldanoFlipper(Context context) {
		super(context);
		createLayout(context);
	}
	
	public EldanoFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}
	
	private void createLayout(Context context) {
		
		// Setup all in/out animations
		slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		slideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
		slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		setAnimateFirstView(true);
	}
	
	/**
	 * Initializes the flipper with the specified view, this method should only
	 * be called once during the flipper's lifecycle, like in onCreate.
	 */
	public void initView(EldanoView v) {
		// -1 keeps the first setDisplayedChild from returning early as a same-index call, even for
		// index 0. It also leaves no view to detach.
		currentViewIndex = -1;
		this.setView(v);
	}
	
	@Override
	public void setDisplayedChild(int newIndex) {
		
		// A repeat of the same index does nothing: no callbacks and no animation.
		if (currentViewIndex == newIndex) {
			Log.d(TAG, "setDisplayedChild - The provided index is the same as current; doing nothing...");
			return;
		}
		
		int childCount = this.getChildCount();
		// indexOfChild returns -1 for a view that is not a child, and that index is rejected here
		// without an error.
		if (newIndex < 0 || newIndex > (childCount - 1)) {
			Log.d(TAG, "setDisplayedChild - The provided index is out of bounds...");
			return;
		}
		
		// Get the current view and the one we're changing to
		EldanoView currentView = null;
		if (currentViewIndex >= 0) {
			currentView = (EldanoView) this.getChildAt(currentViewIndex);
		}
		final EldanoView newView = (EldanoView) this.getChildAt(newIndex);
		
		// Only when switching away from another view: detach it and track the new screen
		if (currentView != null) {
			currentView.onDetachedFromFlipper();
			newView.sendGAScreenEvent();
		}
		
		newView.onAttachedToFlipper();
		
		currentViewIndex = newIndex;
		// The callbacks run before the flipper switches and animates.
		super.setDisplayedChild(currentViewIndex);
	}
	
	/**
	 * Sets the new displayed child. This should only be used for initialization of the flipper
	 * when no animations should occur. Use nextView or previousView to change views.
	 * @param v	The new view
	 */
	public void setView(EldanoView v) {
		if (v != null) {
			// With null animations the change is instant. They stay null until previousView or
			// nextView sets them again.
			setInAnimation(null);
			setOutAnimation(null);
			int idx = this.indexOfChild(v);
			this.setDisplayedChild(idx);
		}
	}
	
	/**
	 * Sets the specified view as current with the previous view animation before the change:<br/>
	 * Previous Out ->   << Next In
	 * @param v	The new view
	 */
	public void previousView(EldanoView v) {
		if (v != null) {
			// previousView uses the right-side animation pair and nextView uses the left-side
			// pair.
			setInAnimation(slideInRight);
			setOutAnimation(slideOutRight);
			int idx = this.indexOfChild(v);
			this.setDisplayedChild(idx);
		}
	}
	
	/**
	 * Sets the specified view as current with the next view animation before the change:<br/>
	 * Next In ->   << Previous Out
	 * @param v	The new view
	 */
	public void nextView(EldanoView v) {
		if (v != null) {
			setInAnimation(slideInLeft);
			setOutAnimation(slideOutLeft);
			int idx = this.indexOfChild(v);
			this.setDisplayedChild(idx);
		}
	}
	
}
