/*
 * Callback that receives each finished call's id, status and parsed JSON response, which is null
 * on failure.
 */
package com.eldano.backend.rest;

import org.json.ex.JSONObjectEx;

public interface RESTRequestListener {
	public void onCallComplete(int requestId, RESTRequestStatus status, JSONObjectEx json);
}
