package com.eldano.merchant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Holds the last known connectivity state and pushes it to registered listeners.
 */
public class ConnectManager {

	// This is used to know if the Internet Connection is present or not so we can update
	// the listeners on the spot.
	private boolean isConnected = true;

	private ArrayList<ConnectEventListener> listStateChangedListeners;	

	protected ConnectManager(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		// As in ConnectReceiver, the active network must also be connected or connecting.
		this.isConnected = (netInfo != null && netInfo.isConnectedOrConnecting());
		
		listStateChangedListeners = new ArrayList<ConnectEventListener>();
	}
	
	public void setConnected(boolean newConnectState) {
		// Listeners are notified on every call, even when the value is unchanged.
		this.isConnected = newConnectState;
		
		invokeStateChangedListeners();
	}

	public boolean isConnected() {
		return isConnected;
	}
	
	public void registerStateChangedListener(ConnectEventListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Can't provide a null StateChangedListener object.");
		}
		
		// Duplicates are not checked, so a listener registered twice is called twice.
		listStateChangedListeners.add(listener);
	}
	
	public void unregisterStateChangedListener(ConnectEventListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Can't provide a null StateChangedListener object.");
		}
		
		listStateChangedListeners.remove(listener);
	}
	
	public void invokeStateChangedListeners() {
		// Listeners must not register or unregister from inside onStateChanged, since the list is
		// iterated directly.
		for (ConnectEventListener listener : listStateChangedListeners) {
			listener.onStateChanged(isConnected);
		}
	}
}
