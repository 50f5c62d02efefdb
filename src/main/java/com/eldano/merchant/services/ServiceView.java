/*
 * Abstract base, built on EldanoView, for views that display one Service. Subclasses implement
 * init, which takes the parent EldanoActivity and returns a boolean, and setService, which
 * receives the service to show. Hosts register a ViewListener and a LoadingListener, which are
 * kept in protected fields for subclasses to call. The save and restore hooks are empty here, so a
 * subclass that keeps state across recreation has to override both.
 */
package com.eldano.merchant.services;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.eldano.merchant.EldanoActivity;
import com.eldano.model.Service;
import com.eldano.ui.EldanoView;

public abstract class ServiceView extends EldanoView {

    /* ***************************************************************
     * Constants.
     * ***************************************************************/

    private static final String TAG = "ServiceView";

    /* ***************************************************************
     * Events.
     * ***************************************************************/

    protected ServiceEvents.ViewListener viewListener;
    /**
     * Both listeners stay null until a setter receives a non-null value, so subclasses may find
     * them unset.
     */
    protected ServiceEvents.LoadingListener loadingListener;

    /* ***************************************************************
     * Constructors.
     * ***************************************************************/

    public ServiceView(Context context) {
        super(context);
    }

    public ServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* ***************************************************************
     * Required Overrides.
     * ***************************************************************/

    abstract public boolean init(EldanoActivity parent);
    abstract public void setService(Service service);

    /* ***************************************************************
     * Event Registration.
     * ***************************************************************/

    public void setViewListener(ServiceEvents.ViewListener listener){
        // A null listener is only logged, so any earlier listener stays registered; this setter
        // cannot clear one.
        if(listener == null)
            Log.w(TAG,"setViewListener: Attempting to set a null ServiceEvent.ViewListener to the ServiceView." );
        else
            viewListener = listener;
    }

    public void setLoadingListener(ServiceEvents.LoadingListener listener){
        if(listener == null)
            Log.w(TAG,"setLoadingListener: Attempting to set a null ServiceEvent.LoadingListener to the ServiceView." );
        else
            loadingListener = listener;
    }

    /* ***************************************************************
     * Util Methods.
     * ***************************************************************/

    public void onSaveInstanceState(Bundle outState){ }

    /**
     * Empty by default, like onSaveInstanceState; an override should read the same keys its
     * matching save wrote.
     */
    public void onRestoreState(Bundle savedInstanceState){ }
}
