package com.eldano.merchant.services;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.eldano.merchant.EldanoActivity;
import com.eldano.model.ServiceGroup;
import com.eldano.ui.EldanoView;

/**
 * Base view for all the group fragments. Defines the initialization
 * of the view and the listeners receiving its events.
 */
public abstract class GroupView extends EldanoView
{
	/** Tag for logging. */
	private static final String TAG = "GroupView";
	/** Listens to the view events. */
	protected ServiceEvents.GroupViewListener viewListener;
	/** Listens to the loading events. */
	protected ServiceEvents.LoadingListener loadingListener;
	
	
	/** Constructor of EldanoView.
	 * @param context
	 * @see android.view.View#View(Context) 
	 */
	public GroupView(Context context) {
		super(context);
	}
	/** Constructor of EldanoView.
	 * @param context
	 * @param attrs
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public GroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/** Constructor of EldanoView.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public GroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/** Sets the view listener to receive the events.
	 * @param l		The listener for the view events.
	 */
	public void setViewListener(ServiceEvents.GroupViewListener l) {
		// A null listener is ignored, so the previous listener, or none, stays in place; only a
		// warning is logged.
		if(l == null) {
			Log.w(TAG, "setViewListener: Attempting to set a null ServiceEvent.ViewListener to the GroupView.");
		} else {
			// Subclasses call viewListener without a null check when saving or going back, so set
			// it before the view can raise those events.
			viewListener = l;
		}
	}
	
	/** Sets the loading listener to receive the loading events.
	 * A null listener is ignored.
	 * @param l		The listener for the loading events.
	 */
	public void setLoadingListener(ServiceEvents.LoadingListener l) {
		// As with setViewListener, null leaves the current loading listener unchanged.
		if(l == null) {
			Log.w(TAG, "setLoadingListener: Attempting to set a null ServiceEvent.LoadingListener to the GroupView.");
		} else {
			// Subclasses may read loadingListener while it is still null; no listener is required
			// here.
			loadingListener = l;
		}
	}
	
	
	/** Initializes the view. Called just after creating or inflating the Ui.
	 * @param activity	The activity holding the view.
	 * @return	true if it could be properly initialized, false otherwise.
	 */
	public abstract boolean init(EldanoActivity activity);
	/** Called to update the group displayed by the view.
	 */
	public abstract void setGroup(ServiceGroup group);
	
	/** Called to save the state of the view so it can be recovered upon activity recreation.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}
	/** Called to recover the state of the view upon activity recreation.
	 */
	public void onRestoreState(Bundle state) {
	}
}
