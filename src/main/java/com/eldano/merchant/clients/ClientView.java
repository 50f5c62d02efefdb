/*
 * Abstract base for views that show one Client inside an EldanoActivity. It holds the view and
 * loading listeners from ClientEvents for subclasses to call. Subclasses supply init and setClient
 * and may override the empty state save and restore hooks.
 */
package com.eldano.merchant.clients;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.eldano.merchant.EldanoActivity;
import com.eldano.model.Client;
import com.eldano.ui.EldanoView;

public abstract class ClientView extends EldanoView {

    private static final String TAG = "ServiceView";

    protected ClientEvents.ViewListener viewListener;
    protected ClientEvents.LoadingListener loadingListener;

    public ClientView(Context context) {
        super(context);
    }

    public ClientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract boolean init(EldanoActivity activity);

    public abstract void setClient(Client client);

    /**
     * A null listener is logged and ignored, and whichever listener was set before is kept.
     */
    public void setViewListener(ClientEvents.ViewListener l) {
        if (l == null) {
            Log.w(TAG, "setViewListener: Attempting to set a null ClientEvent.ViewListener to the ClientView.");
        }
        else {
            viewListener = l;
        }
    }

    public void setLoadingListener(ClientEvents.LoadingListener l) {
        if (l == null) {
            Log.w(TAG, "setLoadingListener: Attempting to set a null ClientEvent.LoadingListener to the ClientView.");
        }
        else {
            loadingListener = l;
        }
    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onRestoreState(Bundle savedInstanceState) {

    }

}
