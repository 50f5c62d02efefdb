package com.eldano.merchant.account;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Simple layout as a wrapper around a view to handle events as a fragment
 *
 */
public class AccountView
        extends RelativeLayout
{
    ///
    /// Constants
    ///
    protected static final int COUNTRY_CANADA = 0;
    /**
     * COUNTRY_MAX and LANGUAGE_MAX are counts, one past the last index.
     */
    protected static final int COUNTRY_USA = 1;
    protected static final int COUNTRY_MAX = 2;
    protected static final int LANGUAGE_ENGLISH = 0;
    protected static final int LANGUAGE_FRENCH = 1;
    protected static final int LANGUAGE_MAX = 2;
    public static final int STAFF_REGISTER_ACCOUNT_MODE_NEW = 0;
    public static final int STAFF_REGISTER_ACCOUNT_MODE_EXISTING = 1;
    /** Tracking name for this AccountView. If null, no analytics tracking is started for this view.*/
    private String trackingScreenName = null;


    ///
    /// Constructors
    ///
    public AccountView (Context context)
    {
        super (context);
    }

    public AccountView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }

    public AccountView (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
    }


    ///
    /// Public overrideable methods
    ///
    public boolean isValid()
    {
        // The default accepts everything. Override to validate the view's input.
        return true;
    }
    
    public void onClearErrors()
    {
    }
    
    /**
     * AccountFlipper calls this when the view becomes the displayed child. Overrides should call
     * super to keep screen tracking.
     */
    public void onAttachedToFlipper()
    {
        // Notify GA that we switched to a different screen.
        sendGAScreenEvent();
    }
    
    /**
     * AccountFlipper calls this on the outgoing view before the new view is attached.
     */
    public void onDetachedFromFlipper()
    {
    }


    ///
    /// GOOGLE ANALYTICS
    ///
    /**
     * Enable tracking for google analytics to send request to GA when the screen is changed to this one.
     * @param screenName name to use as a screen identifier for tracking.
     * if null, no tracking is done on this screen.
     */
    public void enableGAScreenTracking(String screenName)
    {
        // Passing null is the same as disableGAScreenTracking.
        this.trackingScreenName = screenName;
    }

    /**
     * Disable tracking for google analytics.
     */
    public void disableGAScreenTracking()
    {
        this.trackingScreenName = null;
    }

    public boolean isGAScreenTrackingEnabled()
    {
        return this.trackingScreenName != null;
    }

    /**
     * Send the "screen" event for google analytics for the appview.
     * Nothing if not enabled. (See enableGAScreenTracking)
     */
    public void sendGAScreenEvent()
    {
        if (isGAScreenTrackingEnabled()) {
            // Send it now to google analytics.
            Tracker tracker = EasyTracker.getInstance(getContext());
            // &cd is the Analytics screen-name field. It is set on the shared tracker, so it stays
            // for later hits until changed.
            tracker.set ("&cd", this.trackingScreenName);
            // Sends an appview hit carrying the screen name set above.
            tracker.send (MapBuilder.createAppView().build());
        }
    }
}
