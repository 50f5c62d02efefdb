package com.eldano.merchant;

/**
 * Called by ConnectManager on every setConnected, even when the state did not change.
 */
public interface ConnectEventListener {
	
	/**
	 * The event to declare when the internet connection changed state. 
	 * @param isConnected True is the state has been set to connected. False otherwise.
	 */
	void onStateChanged(boolean isConnected);
}
