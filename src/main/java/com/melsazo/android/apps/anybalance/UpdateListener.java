/*
 * Callbacks from the repository updater, with progress given as a whole percentage up to 100.
 */
package com.melsazo.android.apps.anybalance;

/** What RepositoryUpdaterService reports, on the main thread. */
public interface UpdateListener {
	void onUpdateProgress(int percent);

	/** error is null when the update succeeded. */
	void onUpdateFinished(String error);
}
