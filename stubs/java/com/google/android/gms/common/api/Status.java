// Stand-in for Google Play services' Status (com.google.android.gms.common.api), which no package
// registry serves. Only the members the app calls.
package com.google.android.gms.common.api;

/**
 * The outcome of a request.
 */
public class Status {
	/**
	 * True when the request succeeded.
	 */
	private final boolean success;

	public Status(boolean success) {
		this.success = success;
	}
	public boolean isSuccess() {
		return this.success;
	}
}
