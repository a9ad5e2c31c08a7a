/*
 * Drives RepositoryActivity's Update button under Robolectric. The update helper starts an
 * HttpServer from a repository folder, wires in a RepositoryUpdaterService by hand, clicks Update,
 * and then polls until the button is enabled again. One test checks the provider row installed
 * from the repository and runs an account on it. The other checks that a failing update keeps the
 * existing row.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RepositoryActivityTest {
	/**
	 * Set by update. Every test must call update, because stop uses this field unconditionally.
	 */
	private HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	/** Presses Update, doing the host's part for the service, and waits for the outcome. */
	private RepositoryActivity update(File repository) throws Exception {
		server = StandInServers.start(repository);
		Application app = RuntimeEnvironment.getApplication();
		RepositoryUpdaterService service = Robolectric.buildService(RepositoryUpdaterService.class).create().get();
		// Robolectric does not bind services by itself, so this binder is registered for the
		// service's component; the activity's bindService then reaches this very instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RepositoryUpdaterService.class), service.onBind(null));
		RepositoryActivity activity = Robolectric.buildActivity(RepositoryActivity.class).setup().get();
		activity.findViewById(R.id.buttonUpdate).performClick();
		assertTrue(!activity.findViewById(R.id.buttonUpdate).isEnabled());
		// Robolectric only records a started service, so the intent the activity started is handed
		// to onStartCommand here, with start id 1.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The loop runs at most 200 rounds of 20 ms, about 4 s. The sleep gives other threads time
		// to work, and idle runs what they posted to the main looper. On timeout the activity is
		// returned anyway, with its button still disabled.
		for (int i = 0; i < 200 && !activity.findViewById(R.id.buttonUpdate).isEnabled(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void updateInstallsTheRepositorysProviders() throws Exception {
		RepositoryActivity activity = update(new File("stubs/repository"));
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
		assertEquals(activity.getString(R.string.update_succeeded), ShadowToast.getTextOfLatestToast());
		Cursor c = TestData.resolver().query(AnyBalanceProvider.Contracts.ProvidersTable.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("example", c.getString(c.getColumnIndex("textid")));
		assertTrue(c.getString(c.getColumnIndex("script")).contains("function main()"));
		assertEquals("balance", new JSONArray(c.getString(c.getColumnIndex("counters"))).getJSONObject(0).getString("id"));
		assertEquals("[\"url\"]", c.getString(c.getColumnIndex("preferences")));
		// The only setting, url, is repository_url followed directly by example/demo.html.
		long accountId = TestData.account("Demo", c.getLong(c.getColumnIndex("_id")),
				"{\"url\":\"" + activity.getString(R.string.repository_url) + "example/demo.html\"}");
		c.close();
		new AccountUpdater(activity, new Account(accountId)).run();
		assertEquals("42.50", new Account(accountId).getLatestCounters().getString("balance"));
	}

	@Test
	public void missingRepositoryReportsAndChangesNothing() throws Exception {
		TestData.provider("kept", "[]", "");
		update(new File("target/no-repository"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		Cursor c = TestData.resolver().query(AnyBalanceProvider.Contracts.ProvidersTable.CONTENT_URI, null, null, null, null);
		// Exactly the row inserted above remains: the failed update removed nothing and added
		// nothing.
		assertEquals(1, c.getCount());
		c.close();
	}
}
