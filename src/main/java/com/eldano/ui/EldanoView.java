package com.eldano.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.eldano.analytics.AnalyticsEventFactory;

/**
 * EldanoFlipper casts every child to this class, so each child must extend it.
 */
public class EldanoView extends RelativeLayout {
	
	/**
	 * null means screen tracking is disabled.
	 */
	private String trackingScreenName;

	public EldanoView(Context context) {
		super(context);
		trackingScreenName = null;
	}
	
	public EldanoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackingScreenName = null;
	}
	
	public EldanoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		trackingScreenName = null;
	}
	
	/**
	 * Enables screen tracking for this view. When enabled, sendGAScreenEvent
	 * pushes a new Screen Event containing the screenName string.
	 * 
	 * @param screenName name of the screen
	 */
	public void enableGAScreenTracking(String screenName) {
		trackingScreenName = screenName;
	}
	
	public void disableGAScreenTracking() {
		trackingScreenName = null;
	}
	
	public boolean isGAScreenTrackingEnabled() {
		return (trackingScreenName != null);
	}
	
	/**
	 * Does nothing while tracking is disabled. EldanoFlipper calls it only when switching away from
	 * another view.
	 */
	public void sendGAScreenEvent() {
		if (isGAScreenTrackingEnabled()) {
			AnalyticsEventFactory.get().Screen.
					createEvent(trackingScreenName).push();
		}
	}
	
	/**
	 * Hooks that EldanoFlipper calls on each switch. They are empty here for subclasses to
	 * override.
	 */
	public void onAttachedToFlipper() {}
	public void onDetachedFromFlipper() {}

}
