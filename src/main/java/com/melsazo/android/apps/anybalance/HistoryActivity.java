/*
 * Shows an account's counter history as a chart in a WebView and exports the same rows as CSV.
 * loadHistory reads an HTML asset and fills its placeholders with JSON built from the counters
 * content provider, the tariff's counter definitions and string resources. periodMillis is shared
 * state: loadHistory stores it, onPrepareOptionsMenu ticks the matching period item, and exportCsv
 * queries the same time window. A page link with scheme anybalance and host setcounter stores its
 * id in selectedCounter, which is passed as the initial counter the next time the page is built.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melsazo.android.apps.anybalance.Tariff.Counter;
import com.melsazo.android.apps.anybalance.Tariff.Counter.CounterType;

public class HistoryActivity extends Activity {
	private Account account = null;
	private String selectedCounter = null;
	/**
	 * 31 days × 3 = 93 days in milliseconds (8,035,200,000). The same expression is used by the
	 * menu, so the check mark matches exactly; 0 means no lower bound.
	 */
	private long periodMillis = 31L * 24 * 60 * 60 * 1000 * 3; // default - 3
																// months

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		final ImageView imageWait = (ImageView) findViewById(R.id.imageWait);
		imageWait.setAnimation(AnimationUtils.loadAnimation(this, R.drawable.anim_wait));

		final WebView webView = (WebView) findViewById(R.id.webView);
		// The page stays hidden behind the animated wait image until loading starts.
		webView.setVisibility(View.GONE);
		final TextView guestCode = (TextView) findViewById(R.id.guestCode);
		webView.setBackgroundColor(Color.BLACK);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setBlockNetworkImage(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The swap from the wait image to the page happens only on the first page start;
				// later loads find the view already visible and skip it.
				if (webView.getVisibility() != View.VISIBLE) {
					webView.setVisibility(View.VISIBLE);
					imageWait.setVisibility(View.GONE);
					guestCode.setVisibility(View.GONE);
					imageWait.clearAnimation();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v("anybalance", "Should override: " + url);
				Uri uri = Uri.parse(url);
				final String host = uri.getHost();

				// The setcounter link is handled in the app and never loaded; returning false lets
				// every other URL load in the WebView as usual.
				if (uri.getScheme().equals("anybalance")) {
					if (host.equals("setcounter")) {
						selectedCounter = uri.getQueryParameter("id");
						return true;
					}
				}

				return false;
			}
		});

		Bundle extras = getIntent().getExtras();

		try {
			// A missing account id becomes 0 and reaches the Account constructor as such.
			account = new Account(extras.getLong("com.melsazo.anybalance.accountid", 0));
			loadHistory(webView, periodMillis);
		} catch (AccountLoadException e) {
			Toast.makeText(this, getString(R.string.please_remove_widget), Toast.LENGTH_SHORT).show();
			finish();
		}

		AnyBalanceAppWidgetProvider.updateWidgets(this);
	}

	private void loadHistory(WebView webView, long period) {
		try {
			periodMillis = period;

			InputStream is = getAssets().open("flot/history.html");
			String data = AppUtils.readStream(is, null);
			is.close();

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			String countersStr = buildCountersJson(period);
			String counterInfosStr = buildCounterInfos(account);
			String availableStr = buildAvailableCounters(account);
			String stringsStr = buildStrings();

			int screenWidth = metrics.widthPixels;
			// Chart width is the screen's physical width in inches × 213, capped at the pixel
			// width. For 1080 px at xdpi 420: 1080 / 420 × 213 ≈ 547, and the initial scale is
			// 1080 × 100 / 547 = 197 percent.
			int width = Math.min((int) (metrics.widthPixels / metrics.xdpi * 213), screenWidth);
			webView.setInitialScale(screenWidth * 100 / width);

			// The chart is width − 20 wide and 9:16 of width high, the second panel half width −
			// 10. The initial counter is inserted as a quoted script string or the literal null.
			data = data.replace("%STRINGS%", stringsStr).replace("%COUNTER_TYPES%", buildCounterTypes())
					.replace("%COUNTERS%", countersStr).replace("%COUNTER_AVAILABLE%", availableStr)
					.replace("%COUNTER_INFOS%", counterInfosStr).replace("%WIDTH%", Integer.toString(width - 20))
					.replace("%WIDTH2%", Integer.toString(width / 2 - 10))
					.replace("%HEIGHT%", Integer.toString(width * 9 / 16))
					.replace("%INITIAL_COUNTER%", selectedCounter == null ? "null" : "'" + selectedCounter + "'");

			// With the asset folder as base URL, relative references in the page resolve against
			// flot/.
			webView.loadDataWithBaseURL("file:///android_asset/flot/", data, "text/html", "utf-8", null);
		} catch (IOException e) {
			Log.e("AnyBalance", Log.getStackTraceString(e));
			finish();
		}
	}

	/**
	 * Each row's counters text is appended as one array element, newest first, each followed by a
	 * comma. If memory runs out, a warning is shown and the rows already gathered are still closed
	 * with ']' and returned.
	 */
	public String buildCountersJson(long periodMillis) {
		Context app = AnyBalanceApplication.getContext();
		// A period of 0 gives a lower bound of 0, so every stored row for the account matches.
		long fromMillis = periodMillis > 0 ? System.currentTimeMillis() - periodMillis : 0;

		Cursor c = app.getContentResolver().query(AnyBalanceProvider.Contracts.CountersTable.CONTENT_URI, null,
				"accountid=" + account.id + " AND request_time>=" + fromMillis, null,
				"accountid DESC, request_time DESC");
		StringBuilder ret = new StringBuilder();
		ret.append('[');
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String counter = c.getString(c.getColumnIndex("counters"));
				ret.append(counter);
				ret.append(",");
				c.moveToNext();
			}
		} catch (OutOfMemoryError e) {
			new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog_warning)
					.setMessage(R.string.error_not_enough_memory_for_history).setPositiveButton(R.string.button_ok, null)
					.show();
		} finally {
			c.close();
		}
		ret.append(']');

		return ret.toString();
	}

	/**
	 * The counter type is sent as its enum ordinal; buildCounterTypes gives the page the
	 * name-to-ordinal map to read it back. A counter whose JSON fails to build is left out.
	 */
	public static String buildCounterInfos(Account account) {
		JSONArray counterInfos = new JSONArray();

		for (Map.Entry<String, Counter> counterEntry : account.getTariff().getCounterMap().entrySet()) {
			Counter counter = counterEntry.getValue();

			try {
				JSONObject jsc = new JSONObject();
				jsc.put("key", counter.key);
				jsc.put("name", counter.name);
				jsc.put("type", counter.type.ordinal());
				jsc.put("prefix", counter.prefix);
				jsc.put("suffix", counter.suffix);
				counterInfos.put(jsc);
			} catch (JSONException e) {
			}
		}

		return counterInfos.toString();
	}

	/**
	 * Only keys are sent; names and formats come from buildCounterInfos.
	 */
	public static String buildAvailableCounters(Account account) {
		JSONArray counterInfos = new JSONArray();

		for (Tariff.Counter counter : account.getAvailableCounters()) {
			counterInfos.put(counter.key);
		}

		return counterInfos.toString();
	}

	public static String buildCounterTypes() {
		JSONObject counterTypes = new JSONObject();
		for (CounterType ct : CounterType.values()) {
			try {
				counterTypes.put(ct.name(), ct.ordinal());
			} catch (JSONException e) {
			}
		}

		return counterTypes.toString();
	}

	public String buildStrings() {
		JSONObject strings = new JSONObject();
		try {
			strings.put("change", getString(R.string.history_change));
			strings.put("date", getString(R.string.history_date));
			strings.put("account_name", account.name);
			strings.put("notice", getString(R.string.history_notice));
			strings.put("data_header", getString(R.string.history_data_header));
			strings.put("empty", getString(R.string.history_empty));
		} catch (JSONException e) {
		}

		return strings.toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.item_period_month).setChecked(periodMillis == 31L * 24 * 60 * 60 * 1000);
		menu.findItem(R.id.item_period_3_months).setChecked(periodMillis == 31L * 24 * 60 * 60 * 1000 * 3);
		menu.findItem(R.id.item_period_year).setChecked(periodMillis == 366L * 24 * 60 * 60 * 1000);
		menu.findItem(R.id.item_period_all).setChecked(periodMillis == 0);
		// Export needs at least one available counter, since those become the CSV columns.
		menu.findItem(R.id.item_export).setEnabled(account.getAvailableCounters().size() > 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		long accountId = account.id;
		long tariffId = account.getTariff().id;

		switch (item.getItemId()) {
		case R.id.item_overview:
			Intent intent = new Intent(HistoryActivity.this, OverviewActivity.class);
			intent.putExtra("com.melsazo.anybalance.accountid", accountId);
			startActivity(intent);
			return true;

		case R.id.item_history:
			// Starts a fresh instance of this screen for the same account.
			intent = new Intent(HistoryActivity.this, HistoryActivity.class);
			intent.putExtra("com.melsazo.anybalance.accountid", accountId);
			startActivity(intent);
			return true;

		case R.id.item_log:
			intent = new Intent(HistoryActivity.this, AcclogActivity.class);
			intent.putExtra("com.melsazo.anybalance.accountid", accountId);
			startActivity(intent);
			return true;

		case R.id.item_about:
			intent = new Intent(HistoryActivity.this, AboutProviderActivity.class);
			intent.putExtra("com.melsazo.anybalance.providerid", tariffId);
			startActivity(intent);
			return true;

		case R.id.item_period_month:
			// Each period item reloads the page, and loadHistory stores the new period for later
			// menu checks and exports.
			loadHistory((WebView) findViewById(R.id.webView), 31L * 24 * 60 * 60 * 1000);
			return true;

		case R.id.item_period_3_months:
			loadHistory((WebView) findViewById(R.id.webView), 31L * 24 * 60 * 60 * 1000 * 3);
			return true;

		case R.id.item_period_year:
			loadHistory((WebView) findViewById(R.id.webView), 366L * 24 * 60 * 60 * 1000);
			return true;

		case R.id.item_period_all:
			loadHistory((WebView) findViewById(R.id.webView), 0);
			return true;
		case R.id.item_export:
			exportCsv();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void exportCsv() {
		try {
			File externalDir = AppUtils.getExportDir();
			externalDir.mkdirs();
			File file = new File(externalDir.getAbsolutePath() + "/export.csv");
			FileWriter fw = new FileWriter(file, false);

			// Write BOM
			fw.write(0xFEFF);

			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			CSVFormat baseFormat = CSVFormat.DEFAULT.withCommentMarker('#');
			// When the locale writes decimals with a comma, fields are separated by ';' so
			// formatted numbers don't split into two cells.
			CSVFormat format = symbols.getDecimalSeparator() == ',' ? baseFormat.withDelimiter(';') : baseFormat;
			CSVPrinter csvWriter = new CSVPrinter(fw, format);

			String comment = account.name + ", " + account.getTariff().name + "\nGenerated by AnyBalance v."
					+ AppUtils.VersionInfo.getVersionName(this) + " at "
					+ AppUtils.formatTime(System.currentTimeMillis(), true, true, DateFormat.LONG);
			csvWriter.printComment(comment);

			List<Counter> counters = account.getAvailableCounters();

			// Row layout is one time column, one column per available counter, then one tariff
			// column. With 2 counters the array has 4 cells, and the header row leaves the last
			// one empty.
			String[] outputRow = new String[counters.size() + 2];
			outputRow[0] = "\u231A";
			outputRow[outputRow.length - 1] = "";
			int i = 0;
			for (Counter c : counters) {
				outputRow[++i] = c.name;
			}
			csvWriter.printRecord(outputRow);

			Context app = AnyBalanceApplication.getContext();
			long periodMillis = this.periodMillis;
			long fromMillis = periodMillis > 0 ? System.currentTimeMillis() - periodMillis : 0;

			Cursor c = app.getContentResolver().query(AnyBalanceProvider.Contracts.CountersTable.CONTENT_URI, null,
					"accountid=" + account.id + " AND request_time>=" + fromMillis, null,
					"accountid DESC, request_time DESC");
			try {
				int idRequestTime = c.getColumnIndex("request_time");
				int idCounters = c.getColumnIndex("counters");

				c.moveToFirst();
				while (!c.isAfterLast()) {
					// The same array is reused for every record. Each cell is overwritten on each
					// row, so no value carries over from the previous one.
					outputRow[0] = AppUtils.formatTime(c.getLong(idRequestTime), true, true, DateFormat.LONG);
					String counterValues = c.getString(idCounters);
					JSONObject countersJson = new JSONObject(counterValues);

					i = 0;
					for (Counter tariffCounter : counters) {
						String counterOutput = "";
						// A counter that is absent or JSON null in this row becomes an empty cell;
						// otherwise the tariff formats the raw value.
						if (!countersJson.isNull(tariffCounter.key) && countersJson.has(tariffCounter.key)) {
							final String counterValue = countersJson.optString(tariffCounter.key);
							counterOutput = tariffCounter.formatValue(counterValue, null, null, false);
						}

						outputRow[++i] = counterOutput;
					}

					// The tariff column comes from the row's __tariff entry, empty when absent or
					// null.
					outputRow[++i] = countersJson.isNull("__tariff") ? "" : countersJson.optString("__tariff", "");

					csvWriter.printRecord(outputRow);

					c.moveToNext();
				}
			} finally {
				c.close();
				// The file is closed, which writes out buffered data, before it is handed to the
				// share chooser, and also when a row fails.
				csvWriter.close();
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, account.name);
			sendIntent.putExtra(Intent.EXTRA_TEXT, comment);
			sendIntent.setType("text/csv");
			// The shared stream points at the file on disk, so it must be complete and closed
			// before the chooser starts.
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

			startActivity(Intent.createChooser(sendIntent, "Export"));
		} catch (JSONException | IOException e) {
			// A malformed counters row or any write failure ends the export with a toast, and no
			// chooser is shown.
			Toast.makeText(this, R.string.cannot_save_log_to_file, Toast.LENGTH_SHORT).show();
		}
	}
}
