// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api), which no
// package registry serves. Only the members the app calls.
package com.google.android.gms.common.api;

/**
 * Receives the result of a {@link PendingResult}.
 */
public interface ResultCallback<R> {
	void onResult(R result);
}
