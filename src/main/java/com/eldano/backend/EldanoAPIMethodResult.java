/*
 * Holder for a request's JSON payload, passed to onAPIMethodCompleted.
 */
package com.eldano.backend;

import org.json.ex.JSONObjectEx;

public class EldanoAPIMethodResult {
	public JSONObjectEx jsonData;
}
