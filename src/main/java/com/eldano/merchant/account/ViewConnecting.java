/*
 * Hands the shared data provider's preload to the account flow. init caches the provider from the
 * application, and startPreloading asks that provider to continue preloading with this view as its
 * listener. The provider's callback is then forwarded to the flow listener as
 * onConnectionComplete. init has to run before startPreloading, and a flow listener has to be set
 * before the callback arrives, because the callback calls it without a null check.
 */
package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.EldanoDataProvider;
import com.eldano.merchant.EldanoDataProviderEvents;

public class ViewConnecting extends AccountView implements EldanoDataProviderEvents.DataSetPreloadListener{

    private AccountEvents.FlowListener handlerFlow;
    private EldanoDataProvider provider;

    /* Constructors... */

    public ViewConnecting(Context context) {
        super(context);
    }

    public ViewConnecting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewConnecting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The activity's application must be a EldanoApp or the cast throws. The provider is cached for
     * startPreloading.
     */
    public boolean init(FragmentActivity activity) {
        provider = ((EldanoApp)activity.getApplication()).getDataProvider();
        return true;
    }

    public void destroy(){
        handlerFlow = null;
    }



    /* Event Listener */

    public void setOnFlowEventListener(AccountEvents.FlowListener h) {
        handlerFlow = h;
    }

    public void startPreloading (){
        provider.continuePreloadDataSet(this);
    }

    @Override
    public void onDataSetPreloaded(boolean succesful, boolean wasAborted) {
        // Both flags are passed to the flow listener unchanged.
        handlerFlow.onConnectionComplete(succesful, wasAborted);
    }
}
