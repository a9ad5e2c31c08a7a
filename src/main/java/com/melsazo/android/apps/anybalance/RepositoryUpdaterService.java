/*
 * Runs one repository update per start on a background thread and reports to listeners on the main
 * thread. update downloads providers.json, then each entry's script text and optional icon file,
 * and keeps the values in memory. Only after every entry succeeds are the rows saved through
 * Provider.save. Progress and the final result go through the main-looper handler, and the final
 * callback also clears worker and stops the service, so a later start can run again.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs or updates each provider that the repository at repository_url lists in providers.json,
 * with its script and icon. Fetches everything first, so a failed update changes nothing.
 */
public class RepositoryUpdaterService extends Service {
	/**
	 * Copy-on-write lets listeners be added or removed while the main thread iterates them.
	 */
	private final List<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Thread worker;

	class LocalBinder extends Binder {
		RepositoryUpdaterService getService() {
			return RepositoryUpdaterService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public void addListener(UpdateListener listener) {
		listeners.add(listener);
	}

	public void removeListener(UpdateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start during a running update is ignored; worker is cleared on the main thread when
		// that run finishes.
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					update();
				}
			});
			worker.start();
		}
		return START_NOT_STICKY;
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 throws, which aborts the whole update.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			InputStream is = connection.getInputStream();
			try {
				return AppUtils.readBytes(is);
			} finally {
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void update() {
		String error = null;
		try {
			String base = getString(R.string.repository_url);
			JSONArray list = new JSONArray(new String(fetch(base + "providers.json"), "UTF-8"));
			List<ContentValues> providers = new ArrayList<ContentValues>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject p = list.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (String key : new String[] { "textid", "name", "version", "description", "counters", "preferences" })
					values.put(key, p.opt(key) == null ? null : p.get(key).toString());
				values.put("script", new String(fetch(base + p.getString("script")), "UTF-8"));
				if (p.has("icon")) {
					// The file is named by textid, so a later update of the same provider
					// overwrites it.
					File icon = new File(getFilesDir(), "icon_" + p.getString("textid"));
					FileOutputStream out = new FileOutputStream(icon);
					try {
						out.write(fetch(base + p.getString("icon")));
					} finally {
						out.close();
					}
					values.put("icon", icon.getAbsolutePath());
				}
				providers.add(values);
				// Example: with 4 entries the reports are 25, 50, 75 and 100. Integer division
				// rounds down, so 3 entries give 33, 66 and 100. An empty list reports nothing.
				report((i + 1) * 100 / list.length());
			}
			for (ContentValues values : providers)
				Provider.save(values);
		} catch (Exception e) {
			// Any failure, whether network, JSON or file, becomes its message, or the exception's
			// class name when there is no message. A null error means success.
			error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		}
		final String result = error;
		// Finishing on the main thread means the reset of worker and the check in onStartCommand
		// happen on the same thread.
		handler.post(new Runnable() {
			public void run() {
				worker = null;
				for (UpdateListener listener : listeners)
					listener.onUpdateFinished(result);
				stopSelf();
			}
		});
	}

	private void report(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				for (UpdateListener listener : listeners)
					listener.onUpdateProgress(percent);
			}
		});
	}
}
