package com.eldano.merchant.business;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.eldano.merchant.EldanoActivity;
import com.eldano.model.Business;
import com.eldano.model.WorkHourGroup;
import com.eldano.ui.EldanoView;

/**
 * Base class for business views. Listeners are stored only when they are non-null.
 */
public abstract class BusinessView extends EldanoView {

	private static final String TAG = "BusinessView";

	/** The user viewInterface. */
	protected BusinessEvents.ViewListener      viewListener;
	
	/** The loading viewInterface.*/
	protected BusinessEvents.LoadingListener   loadingListener;

	public BusinessView(Context context) {
		super(context);
	}

	public BusinessView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BusinessView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract boolean init(EldanoActivity activity);
	
	public void setViewListener(BusinessEvents.ViewListener l) {
		// A null listener is logged and ignored. The previous listener stays set, so passing null
		// never detaches it.
		if(l == null) {
			Log.w(TAG, "setViewListener: Attempting to set a null BusinessEvent.ViewListener to the BusinessView.");
		} else {
			viewListener = l;
		}
	}

	public void setLoadingListener(BusinessEvents.LoadingListener l) {
		// Same rule as setViewListener: null is logged and the current listener is kept.
		if(l == null) {
			Log.w(TAG, "setLoadingListener: Attempting to set a null BusinessEvent.LoadingListener to the BusinessView.");
		} else {
			loadingListener = l;
		}
	}


	/**
	 * No-op by default. Only subclasses that show a schedule override it.
	 */
	public void setMerchantSchedule(WorkHourGroup businessSchedule) {
		//Does nothing by default; subclasses may override it.
	}

	/**
	 * Save the BusinessView's current state.
	 * <p>
	 * This method is intended to help reconstruct the View in the event that
	 * the {@link Activity} is destroyed by the system or is temporally
	 * suspended. Takes the Bundle object and sets the view's state on it.
	 * @param outState the bundle where to save the view's state.
	 */
	public void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Use this method after the {@link #onSaveInstanceState(Bundle)} has
	 * been used to save the Business View state.
	 * This method extracts all the data necessary to recreate a state that looks
	 * and feels like the previous one.
	 * @param inState The Bundle from which to extract the data necessary to
	 * recreate the state before a destruction.
	 */
	public void onRestoreState(Bundle inState) {

	}

	public abstract void setBusiness(Business business);
}
