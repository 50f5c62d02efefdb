// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), which no
// package registry serves. Only the members the app calls. The result is known when it is made;
// the callback gets it on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * A result that a callback receives once it is ready.
 */
public class PendingResult<R> {
	/**
	 * The result.
	 */
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}
	/**
	 * Hands the result to the callback, posted on the main thread. The result is already there,
	 * so the timeout never expires.
	 */
	public void setResultCallback(final ResultCallback<R> callback, long time, TimeUnit units) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(PendingResult.this.result);
			}
		});
	}
}
