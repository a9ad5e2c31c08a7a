/*
 * Runnable that runs a GET through the api's requestGetInner and then passes the body to the api's
 * listener under the given callback name.
 */
package com.melsazo.android.apps.anybalance;

import org.json.JSONObject;

/** An asynchronous GET: runs on its own thread and hands the body to the listener. */
class GetRequestTask implements Runnable {
	private final AnyBalanceAPI api;
	private final String url;
	private final String headers;
	private final JSONObject options;
	private final RequestState state;
	private final String callback;

	GetRequestTask(AnyBalanceAPI api, String url, String headers, JSONObject options, RequestState state, String callback) {
		this.api = api;
		this.url = url;
		this.headers = headers;
		this.options = options;
		this.state = state;
		this.callback = callback;
	}

	public void run() {
		String result = null;
		try {
			result = api.requestGetInner(url, headers, options, state);
		} catch (Exception e) {
			api.handleRequestException(e, url, "AnyBalanceAPI::requestGet", state);
		}
		// The listener is read once into a local, so it can't turn null between the check and the
		// call.
		ApiListener listener = api.listener;
		if (listener != null)
			listener.onRequestResult(callback, result);
	}
}
