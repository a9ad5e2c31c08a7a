/*
 * Mutable record of one HTTP request's outcome, filled in by the request code and read afterwards
 * by the caller.
 */
package com.melsazo.android.apps.anybalance;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/** The outcome of one request: its error, options, response (without body) and final URI. */
class RequestState {
	String lastError;
	JSONObject options;
	HttpResponse lastResponse;
	URI lastUri;

	RequestState() {
	}

	/** A fresh state for an asynchronous request, with the options in force when it started. */
	RequestState(RequestState other) {
		// Only options carry over; the error, response and URI start out null.
		options = other.options;
	}
}
