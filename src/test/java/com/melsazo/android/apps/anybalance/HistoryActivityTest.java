/*
 * Opens the history screen for an account with two stored requests, one 40 days old and one an
 * hour old, and checks the HTML it loads, the period menu, the CSV export and the menu links to
 * the other account screens.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	private long accountId;
	private long providerId;
	private HistoryActivity activity;

	@Before
	public void setUp() {
		// The US locale fixes the decimal point in the expected 12.5 values.
		Locale.setDefault(Locale.US);
		providerId = TestData.provider("bank", TestData.COUNTERS, "");
		accountId = TestData.account("Card", providerId, "{\"counters\":{\"traffic\":-1}}");
		long now = System.currentTimeMillis();
		// Forty days ago lies outside a one-month period, so switching to month drops this balance
		// of 10 from the page.
		TestData.request(accountId, now - 40L * 24 * 3600 * 1000, "{\"balance\":\"10\",\"__tariff\":\"Basic\",\"__time\":1}");
		TestData.request(accountId, now - 3600 * 1000, "{\"balance\":\"12.5\",\"left\":\"3 GB\",\"__time\":2}");
		activity = Robolectric.buildActivity(HistoryActivity.class, intent(HistoryActivity.class)).setup().get();
	}

	private Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("com.melsazo.anybalance.accountid", accountId);
	}

	private String page() {
		// Reads the HTML last loaded into the web view, the page as currently shown.
		return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsStoredValuesAndChangesPeriod() {
		assertTrue(page().contains("\"12.5\"") && page().contains("\"10\"") && page().contains("Card"));
		shadowOf(activity).clickMenuItem(R.id.item_period_month);
		assertTrue(page().contains("\"12.5\"") && !page().contains("\"10\""));
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.item_period_month).isChecked());
		assertFalse(menu.findItem(R.id.item_period_3_months).isChecked());
	}

	@Test
	public void exportsCsvToTheShareChooser() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.item_export);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the send intent, whose stream extra points at the written CSV file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String csv = AppUtils.readStream(new FileInputStream(file), null);
		// Rows end in CRLF; row 2 is the header, the watch sign over the time column, then Balance
		// and Left, then an empty name over the trailing column that holds the tariff.
		String[] lines = csv.split("\r\n");
		assertEquals("\u231A,Balance,Left,", lines[2]);
		// Newest first: the hour-old request with its unit, the ~ prefix on Left and no tariff;
		// then the older one with an empty Left and tariff Basic.
		assertTrue(lines[3].endsWith(",12.5 r,~3 GB,"));
		assertTrue(lines[4].endsWith(",10 r,,Basic"));
	}

	@Test
	public void menuOpensEachScreenWithItsData() throws Exception {
		// A log file is written first so the log screen has a line to show.
		FileWriter log = new FileWriter(AcclogActivity.logFile(activity, accountId));
		log.write("traced line");
		log.close();
		int[] items = {R.id.item_overview, R.id.item_history, R.id.item_log, R.id.item_about};
		Class<?>[] screens = {OverviewActivity.class, HistoryActivity.class, AcclogActivity.class, AboutProviderActivity.class};
		// null means that screen is not built and its text not checked.
		String[] shown = {"Balance: 12.5 r", null, "traced line", "Provider bank v.2"};
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// The about-provider item passes the provider id; every other item passes the account
			// id.
			String extra = i == 3 ? "com.melsazo.anybalance.providerid" : "com.melsazo.anybalance.accountid";
			assertEquals(i == 3 ? providerId : accountId, started.getLongExtra(extra, 0));
			if (shown[i] != null) {
				Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], started).setup().get();
				String text = ((TextView) screen.findViewById(R.id.text)).getText().toString();
				assertTrue(text, text.contains(shown[i]));
			}
		}
		// The second put replaces the account id with 99, which has no account, so the screen
		// finishes at once.
		Activity gone = Robolectric.buildActivity(OverviewActivity.class, intent(OverviewActivity.class).putExtra("com.melsazo.anybalance.accountid", 99L)).setup().get();
		assertTrue(gone.isFinishing());
	}
}
