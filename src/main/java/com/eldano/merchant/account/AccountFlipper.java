package com.eldano.merchant.account;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * A vertical view flipper for animation and user interaction
 *
 */
public class AccountFlipper
        extends ViewFlipper
{
    ///
    /// Constants
    ///
    private static final String TAG = "AccountFlipper";


    ///
    /// Members
    ///
    private int currentViewIndex = 0;


    ///
    /// Constructors
    ///
    public AccountFlipper (Context context)
    {
        super (context);
    }

    public AccountFlipper (Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }


    ///
    /// Inherited methods
    ///
    @Override
    public void setDisplayedChild (int newIndex)
    {
        // currentViewIndex starts at 0 and only follows changes made through this method. An
        // unchanged index is ignored, so no detach/attach pair is sent for a non-change.
        if (currentViewIndex == newIndex) {
            Log.d (TAG, "setDisplayedChild - " +
                    "The provided index is the same as current; doing nothing...");
        }
        else {
            final int childCount = getChildCount();
            // An out-of-range index is only logged and is never passed to the parent.
            if (newIndex < 0 || newIndex > childCount-1) {
                Log.d (TAG, "setDisplayedChild - " +
                        "The provided index is out of bounds...");
            }
            else {
                // Retrieve the AccountViews to communicate with
                AccountView currentView = (AccountView) getChildAt (currentViewIndex);
                // Every child must be an AccountView, or these casts throw ClassCastException.
                AccountView newView = (AccountView) getChildAt (newIndex);

                // Notify views of the new state
                currentView.onDetachedFromFlipper();
                // The old view is told first, then the new one, which sends its screen tracking on
                // attach.
                newView.onAttachedToFlipper();

                // Update the index
                currentViewIndex = newIndex;

                // Let parent do the rest.
                super.setDisplayedChild (currentViewIndex);
            }
        }
    }
}
