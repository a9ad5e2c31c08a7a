/*
 * Drives the export screen against a local HTTP server started from stubs/repository: first the
 * password request, then exports with a missing, a correct and a wrong password, then the
 * pay-store link. Two accounts are seeded, one with a provider the server cannot match, so the
 * success message must name it.
 */
package com.melsazo.android.anybalance.leader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.melsazo.android.apps.anybalance.R;
import com.melsazo.android.apps.anybalance.TestData;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
	private HttpServer server;
	private ExportActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StandInServers.start(new File("stubs/repository"));
		// The freq setting here is absent from what the server records, which the import check
		// below relies on.
		TestData.account("Known", TestData.provider("example", "[]", ""), "{\"url\":\"u\",\"freq\":\"1\"}");
		TestData.account("Strange", TestData.provider("unknown", "[]", ""), "{}");
		activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Fills both fields and clicks, then waits while pendingRequest is set: up to 100 rounds of a
	 * 20 ms real sleep plus 200 ms of main-looper time, about 2 s of real time at most.
	 */
	private void press(int button, String login, String password) throws Exception {
		((EditText) activity.findViewById(R.id.editTextLogin)).setText(login);
		((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
		activity.findViewById(button).performClick();
		for (int i = 0; i < 100 && activity.pendingRequest != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	private static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void getsPasswordThenExports() throws Exception {
		// A partial number brings up dialog 1 instead of a request.
		press(R.id.buttonGetPassword, "7-912", "");
		assertTrue(shadowOf(activity).getDialogById(1).isShowing());
		press(R.id.buttonGetPassword, "+7-912-3456789", "");
		assertEquals(activity.getString(R.string.password_has_been_sent), ShadowToast.getTextOfLatestToast());
		press(R.id.buttonExport, "+7-912-3456789", "");
		assertTrue(shadowOf(activity).getDialogById(2).isShowing());

		// The server keys issued passwords by the number's digits only, so +7-912-3456789 maps to
		// 79123456789.
		press(R.id.buttonExport, "+7-912-3456789", StandInServers.passwords.get("79123456789"));
		assertEquals("Accounts have been imported. These could not be resolved: Strange", lastMessage());
		assertEquals("{\"url\":\"u\"}", StandInServers.imported.get("79123456789").getJSONObject(0).getJSONObject("settings").toString());

		press(R.id.buttonExport, "+7-912-3456789", "wrong");
		assertEquals("Wrong login or password", lastMessage());

		activity.findViewById(R.id.buttonGetPayStore).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
