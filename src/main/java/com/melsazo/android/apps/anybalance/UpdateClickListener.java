/*
 * Disables the button and starts the updater service, so the service runs past the binding. It
 * then binds with the activity's connection to receive progress; flag 0 binds without creating the
 * service.
 */
package com.melsazo.android.apps.anybalance;

import android.content.Intent;
import android.view.View;

/** Starts an update of the providers and follows it. */
class UpdateClickListener implements View.OnClickListener {
	private final RepositoryActivity activity;

	UpdateClickListener(RepositoryActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		v.setEnabled(false);
		Intent intent = new Intent(activity, RepositoryUpdaterService.class);
		activity.startService(intent);
		activity.bindService(intent, activity.serviceConnection, 0);
	}
}
