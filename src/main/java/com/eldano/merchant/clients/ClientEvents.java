/*
 * Groups callback interfaces for client screens: one reports loading state, the other view-state
 * changes, camera requests and applied changes.
 */
package com.eldano.merchant.clients;

import com.eldano.merchant.ClientFragment;

public class ClientEvents {

    public interface LoadingListener {
        public void onLoading(boolean isLoading);
    }

    public interface ViewListener {
        public void onViewStateChanged(ClientFragment.ViewState viewState);
        public void onCameraRequested();
        public void onApplyChanges();
    }
}
