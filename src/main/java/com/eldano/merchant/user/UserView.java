package com.eldano.merchant.user;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.eldano.ui.EldanoView;

/**
 * Base class for the user-section views. Subclasses fire events through the protected listeners
 * and must null-check them, because either listener may never be set.
 */
public abstract class UserView extends EldanoView {
	private static final String TAG = "BusinessView";
	
	// The listener to be notified about the view state transitions.
	protected UserEvents.ViewListener viewListener;
	
	// The loading listener to be notified when the progress bar should be shown.
	protected UserEvents.LoadingListener loadingListener;
	
	
	public UserView(Context context) {
		super(context);
	}
	
	
	public UserView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public UserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Sets the listener that will receive the events originating from the view.
	 */
	public void setViewListener(UserEvents.ViewListener l) {
		// A null listener is logged and ignored, so this method cannot clear a listener that is
		// already set.
		if (l == null) {
			Log.w(TAG, "setViewListener: Attempting to set a null UserEvent.ViewListener to the UserView.");
			return;
		}
		viewListener = l;
	}
	
	
	/**
	 * Sets the listener that will receive the loading events originating from the view.
	 */
	public void setLoadingListener(UserEvents.LoadingListener l) {
		if (l == null) {
			Log.w(TAG, "setLoadingListener: Attempting to set a null UserEvent.LoadingListener to the UserView.");
			return;
		}
		loadingListener = l;
	}
	
	


    /**
     * These are empty here. Nothing is saved or restored unless a subclass overrides them.
     */
    public void onSaveInstanceState(Bundle b) {

    }
    
    public void onRestoreState(Bundle b) {

    }
}
