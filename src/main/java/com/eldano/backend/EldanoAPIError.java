package com.eldano.backend;

/**
 * Error kinds reported to callbacks and kept as flags on EldanoAPI.
 */
public enum EldanoAPIError {
	InvalidRequest,
	ServiceUnavailable,
	SessionExpired,
	DataNotFound,
	InvalidAction,
	
	UnsupportedVersion,
}
