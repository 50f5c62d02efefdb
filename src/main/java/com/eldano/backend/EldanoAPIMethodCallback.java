/*
 * Receives a request's outcome: a result on completion, or an error kind.
 */
package com.eldano.backend;

public interface EldanoAPIMethodCallback {
	public void onAPIMethodCompleted(int requestId, EldanoAPIMethodResult result);
	public void onAPIMethodFailed(int requestId, EldanoAPIError errorCode);
}
