package com.eldano.merchant;

import android.util.Log;

/**
 * Application-wide handler of uncaught exceptions: it logs the exception and hands it on to the
 * handler installed before it, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// --------------------------------------
	// Private members
	// --------------------------------------
	private static final String TAG = "CrashHandler";
	
	private final EldanoApp eldanoApp;
	private final Thread.UncaughtExceptionHandler previousHandler;
	
	// --------------------------------------
	// Constructor
	// --------------------------------------
	public CrashHandler(EldanoApp eldanoApp) {
		this.eldanoApp = eldanoApp;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	// --------------------------------------
	// Other methods
	// --------------------------------------
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName() + " of " + this.eldanoApp.getPackageName(), ex);
		
		if (this.previousHandler != null) {
			this.previousHandler.uncaughtException(thread, ex);
		}
	}
}
