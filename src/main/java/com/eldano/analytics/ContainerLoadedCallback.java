package com.eldano.analytics;

import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Told when Tag Manager loads a newer container. The tags of the container fire on the events
 * that AnalyticsEvent pushes to the data layer; the app has no function call tags or macros of
 * its own to register on a container.
 */
public class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
	private static final String TAG = "ContainerLoadedCallback";
	
	@Override
	public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
		Log.i(TAG, "New container version available: " + containerVersion);
		registerCallbacksForContainer(containerHolder.getContainer());
	}
	
	public static void registerCallbacksForContainer(Container container) {
		Log.i(TAG, "Container loaded: " + container.getContainerId());
	}
}
