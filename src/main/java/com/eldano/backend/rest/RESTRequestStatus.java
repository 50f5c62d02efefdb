package com.eldano.backend.rest;

/**
 * RESTRequest itself only reports Success, ServerError and InvalidRequest. The other values are
 * left for callers to assign.
 */
public enum RESTRequestStatus 	{ Success, 					// Web request finished successfully
								  InvalidRequest, 			// The request could not be built or its response could not be handled
								  ConnectionError,			// No internet access
								  ServerError,				// The request didn't return a valid response from the server
								  SecurityError,			// Your session is invalid
								  DataNotFound,				// Your query couldn't find anything, empty result
								  InvalidAction }  			// The REST action could not be executed. See the error JSON for a specific message
