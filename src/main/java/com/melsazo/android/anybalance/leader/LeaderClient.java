/*
 * Sends one request per call to the server named by the leader_url string resource and parses its
 * reply, all on one shared background thread. callAsync queues a Callable on the executor, so
 * calls run one at a time in the order submitted. The caller blocks only when it calls get() on
 * the returned Future. The Callable writes the request body, reads the whole answer, turns an
 * "error" member into an ApiException and otherwise returns the "result" member.
 */
package com.melsazo.android.anybalance.leader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import com.melsazo.android.apps.anybalance.AnyBalanceApplication;
import com.melsazo.android.apps.anybalance.ApiException;
import com.melsazo.android.apps.anybalance.AppUtils;
import com.melsazo.android.apps.anybalance.R;

/** Calls the partner's server at leader_url: a POST of {"method", "params"}, answered with {"result"} or {"error"}. */
public class LeaderClient {
	/**
	 * One worker thread, so requests never overlap and finish in the order they were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** get() gives the result object, or throws ExecutionException with the server's error message. */
	public Future<JSONObject> callAsync(final String method, final JSONObject params) {
		return executor.submit(new Callable<JSONObject>() {
			public JSONObject call() throws Exception {
				HttpURLConnection connection = (HttpURLConnection) new URL(
						AnyBalanceApplication.getContext().getString(R.string.leader_url)).openConnection();
				try {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					// The body is encoded as UTF-8 to match the charset declared in Content-Type.
					out.write(new JSONObject().put("method", method).put("params", params).toString().getBytes("UTF-8"));
					out.close();
					InputStream in = connection.getInputStream();
					JSONObject answer = new JSONObject(AppUtils.readStream(in, null));
					in.close();
					JSONObject error = answer.optJSONObject("error");
					// An "error" object wins over any "result". A reply with neither makes
					// getJSONObject throw JSONException, which get() also reports wrapped in
					// ExecutionException.
					if (error != null)
						throw new ApiException(error.optString("message"));
					return answer.getJSONObject("result");
				} finally {
					// Runs on success and on failure, so the connection is released even when
					// writing, reading or parsing throws.
					connection.disconnect();
				}
			}
		});
	}
}
