/*
 * Runnable that runs a POST through requestPostInner and passes whatever that call returns, body
 * or failure result, to the api's listener under the callback name.
 */
package com.melsazo.android.apps.anybalance;

import org.json.JSONObject;

/** An asynchronous POST: runs on its own thread and hands the body to the listener. */
class PostRequestTask implements Runnable {
	private final AnyBalanceAPI api;
	private final String url;
	private final String postData;
	/**
	 * Passed unchanged to requestPostInner.
	 */
	private final boolean contentType;
	private final String headers;
	private final JSONObject options;
	private final RequestState state;
	private final String callback;

	PostRequestTask(AnyBalanceAPI api, String url, String postData, boolean contentType, String headers,
			JSONObject options, RequestState state, String callback) {
		this.api = api;
		this.url = url;
		this.postData = postData;
		this.contentType = contentType;
		this.headers = headers;
		this.options = options;
		this.state = state;
		this.callback = callback;
	}

	public void run() {
		// requestPostInner reports its own failures into state
		String result = api.requestPostInner(url, postData, contentType, headers, options, state);
		// The listener is read once into a local, so it can't turn null between the check and the
		// call. When there is no listener, the result is dropped.
		ApiListener listener = api.listener;
		if (listener != null)
			listener.onRequestResult(callback, result);
	}
}
