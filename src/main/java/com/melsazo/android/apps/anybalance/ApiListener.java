/*
 * Callbacks from AnyBalanceAPI. AccountUpdater implements them, writing traces to the account's
 * log and queueing request results for its script loop.
 */
package com.melsazo.android.apps.anybalance;

/** What AnyBalanceAPI reports to the program that runs a provider script. */
public interface ApiListener {
	void onTrace(String message, String tag);

	boolean onInitialLoad(long objectReference);

	/** The body of an asynchronous request (null when it failed), under its callback name. */
	void onRequestResult(String callback, String result);
}
