/*
 * Shows a repository screen with an update button and a progress bar scaled 0 to 100, and reacts
 * to progress and finish callbacks from RepositoryUpdaterService. It binds to that service on
 * resume and, on pause, stops listening before unbinding.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

public class RepositoryActivity extends Activity implements UpdateListener {
    RepositoryUpdaterService updaterService;
    ServiceConnection serviceConnection = new RepositoryServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.repository);
	((Button) findViewById(R.id.buttonUpdate))
		.setOnClickListener(new UpdateClickListener(this));
	((ProgressBar) findViewById(R.id.progressBar)).setMax(100);
    }

    @Override
    protected void onPause() {
	// The listener is removed only when the connection has already set updaterService.
	if (updaterService != null)
	    updaterService.removeListener(this);
	unbindService(serviceConnection);
	super.onPause();
    }

    @Override
    protected void onResume() {
	// Flag 0 omits BIND_AUTO_CREATE, so this bind never creates the service. It only connects to
	// one that is already running.
	bindService(new Intent(this, RepositoryUpdaterService.class),
		serviceConnection, 0);
	super.onResume();
    }

    public void onUpdateProgress(int percent) {
	((ProgressBar) findViewById(R.id.progressBar)).setProgress(percent);
    }

    public void onUpdateFinished(String error) {
	// A null error means success. Otherwise the error text is formatted into the failure message.
	Toast.makeText(this, error == null ? getString(R.string.update_succeeded)
		: getString(R.string.update_failed, error), Toast.LENGTH_LONG).show();
	// Turns the update button back on so another update can be started.
	findViewById(R.id.buttonUpdate).setEnabled(true);
    }

}
