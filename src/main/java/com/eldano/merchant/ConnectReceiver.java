/*
 * Broadcast receiver that, on each connectivity broadcast, rereads whether the active network is
 * connected or connecting and pushes that state to the ConnectManager it was built with, which
 * then notifies its listeners.
 */
package com.eldano.merchant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectReceiver extends BroadcastReceiver {

	protected static final IntentFilter INTENT_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	private ConnectManager connectManager;
	
	protected ConnectReceiver(ConnectManager manager) {
		this.connectManager = manager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isConnected = isDataConnected(context);
		
		// setConnected notifies every listener even when the state is unchanged.
		this.connectManager.setConnected(isConnected);
	}
	
	private boolean isDataConnected(Context context) {
		boolean connected = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception ex) {
			// No active network: treated as disconnected.
		}

		return connected;
	}
}
