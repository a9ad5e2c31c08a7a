/*
 * Binding callback for RepositoryActivity. On connect it stores the updater service in the
 * activity and registers the activity for progress; on disconnect it clears that reference.
 */
package com.melsazo.android.apps.anybalance;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class RepositoryServiceConnection implements ServiceConnection {
	private final RepositoryActivity activity;

	RepositoryServiceConnection(RepositoryActivity activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds because LocalBinder is a plain Binder handed over within the same
		// process.
		activity.updaterService = ((RepositoryUpdaterService.LocalBinder) service).getService();
		activity.updaterService.addListener(activity);
	}

	public void onServiceDisconnected(ComponentName name) {
		activity.updaterService = null;
	}
}
