/*
 * Refreshes one account by running its provider's JavaScript in an org.mozilla.javascript context
 * on the calling thread. The same object is the listener that the script's API calls back into.
 * run clears the log, exposes the API and the settings to the scope, evaluates prelude.js and then
 * the provider script, and calls main. It then pumps asynchronous results, which onRequestResult
 * queues from other threads, into the script's callbacks. onResult stores each result as a
 * counters row and redraws the widgets, while the preference methods read, change and save the
 * account's settings.
 */
package com.melsazo.android.apps.anybalance;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** Runs an account's provider script through AnyBalanceAPI, on its own thread. */
public class AccountUpdater implements ResultListener, PreferenceListener, Runnable {
	private static final String TAG = "AccountUpdater";
	/**
	 * Bounds each wait for one asynchronous result, and also the wait for a captcha code.
	 */
	private static final long WAIT_MINUTES = 5;
	private final Context context;
	private final Account account;
	private final AnyBalanceAPI api;
	/**
	 * Pairs of callback name and response body; onRequestResult fills the queue and only run
	 * drains it.
	 */
	private final BlockingQueue<String[]> asyncResults = new LinkedBlockingQueue<String[]>();

	public AccountUpdater(Context context, Account account) {
		this.context = context.getApplicationContext();
		this.account = account;
		this.api = new AnyBalanceAPI(this);
	}

	/** Starts an update of every account, each on its own thread. */
	public static void updateAll(Context context) {
		Cursor c = context.getContentResolver().query(AccountsContent.CONTENT_URI, null, null, null, null);
		try {
			// Each Account is built from the cursor's current row before the cursor moves on, so
			// every thread gets its own values. The threads are not joined; the method returns
			// once all of them have started.
			while (c.moveToNext())
				new Thread(new AccountUpdater(context, new Account(c))).start();
		} finally {
			c.close();
		}
	}

	public void run() {
		// Deleting the log first means it holds only this run's traces.
		AcclogActivity.logFile(context, account.id).delete();
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		try {
			// The script runs in the interpreter instead of being compiled to classes.
			cx.setInterpretedMode(true);
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "__api", org.mozilla.javascript.Context.javaToJS(api, scope));
			// The settings are passed as JSON text, which is a snapshot taken before the script
			// runs.
			ScriptableObject.putProperty(scope, "__preferences", account.getSettings().toString());
			InputStream prelude = context.getAssets().open("prelude.js");
			try {
				cx.evaluateString(scope, AppUtils.readStream(prelude, null), "prelude.js", 1, null);
			} finally {
				prelude.close();
			}
			Provider provider = account.getProvider();
			// A null script is evaluated as an empty program. The second argument is the source
			// name used in the engine's error messages; for example, textId "x" gives "x.js".
			cx.evaluateString(scope, provider.script == null ? "" : provider.script, provider.textId + ".js", 1, null);
			((Function) scope.get("main", scope)).call(cx, scope, scope, new Object[0]);

			Scriptable anyBalance = (Scriptable) scope.get("AnyBalance", scope);
			// The loop runs while the script's AnyBalance object reports pending requests. Each
			// result is first marked done through __done and then passed to the global function
			// named by its callback. A callback name that is not a function is skipped.
			while (((Number) ScriptableObject.callMethod(anyBalance, "__pending", new Object[0])).intValue() > 0) {
				// The timeout applies to each single result, so the whole loop can run far longer
				// than WAIT_MINUTES while results keep arriving.
				String[] result = asyncResults.poll(WAIT_MINUTES, TimeUnit.MINUTES);
				if (result == null) {
					onTrace("Timed out waiting for asynchronous requests", TAG);
					break;
				}
				ScriptableObject.callMethod(anyBalance, "__done", new Object[] { result[0] });
				Object callback = scope.get(result[0], scope);
				if (callback instanceof Function)
					((Function) callback).call(cx, scope, scope, new Object[] { result[1] });
			}
		} catch (Exception e) {
			// Any failure, including script errors and an interrupted wait, ends the run and is
			// written to the account's log instead of being thrown.
			onTrace(e.getClass().getSimpleName() + ": " + e.getMessage(), TAG);
		} finally {
			// Every enter must be paired with an exit on the same thread.
			org.mozilla.javascript.Context.exit();
		}
	}

	/**
	 * Synchronized so that traces from different threads append whole lines in turn. With tag "x"
	 * and message "y" the line is "x: y"; an empty tag writes the message alone.
	 */
	public synchronized void onTrace(String message, String tag) {
		try {
			FileWriter log = new FileWriter(AcclogActivity.logFile(context, account.id), true);
			try {
				log.write((tag.isEmpty() ? "" : tag + ": ") + message + "\n");
			} finally {
				log.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Can not write the account's log", e);
		}
	}

	public boolean onInitialLoad(long objectReference) {
		return true;
	}

	public void onRequestResult(String callback, String result) {
		// offer on an unbounded queue never blocks, so the reporting thread returns at once.
		asyncResults.offer(new String[] { callback, result });
	}

	public void onResult(long objectReference, JSONObject result) {
		// The same timestamp goes into the JSON as __time and into request_time. The newest row by
		// request_time therefore carries the time that the widgets show.
		long now = System.currentTimeMillis();
		try {
			result.put("__time", now);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ContentValues values = new ContentValues();
		values.put("accountid", account.id);
		values.put("request_time", now);
		values.put("counters", result.toString());
		// The insert notifies observers of the counters table; the widgets are redrawn explicitly
		// afterwards.
		context.getContentResolver().insert(AnyBalanceProvider.Contracts.CountersTable.CONTENT_URI, values);
		AnyBalanceAppWidgetProvider.updateWidgets(context);
	}

	/** Opens the captcha prompt and waits for the code; throws when cancelled or after WAIT_MINUTES. */
	public String retrieveCode(String description, byte[] image) throws Exception {
		// The lock is held across the wait, and await releases it while waiting. A timeout and a
		// cancel both leave value null and end in ApiException.
		CaptchaResult.lock.lock();
		try {
			// Cleared first, so a code from an earlier prompt is never returned.
			CaptchaResult.value = null;
			CaptchaResult.waiting = true;
			context.startActivity(new Intent(context, CaptchaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("cru_accountid", account.id).putExtra("cru_image", image).putExtra("cru_comment", description));
			CaptchaResult.ready.await(WAIT_MINUTES, TimeUnit.MINUTES);
			if (CaptchaResult.value == null)
				throw new ApiException("No code was entered");
			return CaptchaResult.value;
		} finally {
			// Cleared in finally so that CaptchaUpdateRunnable, which reads the flag under the
			// same lock, sees that no thread waits and closes the screen.
			CaptchaResult.waiting = false;
			CaptchaResult.lock.unlock();
		}
	}

	private static String prefixed(String propName, String accountPrefix) {
		// A null prefix means no prefix; for example, ("login", "acc1_") gives "acc1_login".
		return (accountPrefix == null ? "" : accountPrefix) + propName;
	}

	public String getPreferenceProperty(String propName, String accountPrefix) {
		// A missing key gives null rather than an empty string.
		return account.getSettings().optString(prefixed(propName, accountPrefix), null);
	}

	public boolean setPreferenceProperty(String propName, String value, String accountPrefix) throws Exception {
		// The in-memory settings change first. The whole object is then written back to this
		// account's row, and true means exactly one row was updated.
		account.getSettings().put(prefixed(propName, accountPrefix), value);
		ContentValues values = new ContentValues();
		values.put("settings", account.getSettings().toString());
		return context.getContentResolver().update(ContentUris.withAppendedId(AccountsContent.CONTENT_URI, account.id),
				values, null, null) == 1;
	}

	/** Calls the named method of the account's settings object with the JSON array args. */
	public String callPreferenceMethod(String objectName, String methodName, String args) throws Exception {
		// Null args means no arguments. JSON null elements become Java null rather than
		// JSONObject.NULL.
		JSONArray jsonArgs = new JSONArray(args == null ? "[]" : args);
		Object[] params = new Object[jsonArgs.length()];
		for (int i = 0; i < params.length; i++)
			params[i] = jsonArgs.isNull(i) ? null : jsonArgs.get(i);
		// The method is chosen on JSONObject by name and argument count and invoked on the live
		// settings. A call that changes them does so in memory only; nothing here saves them.
		Object result = MethodLookup.findMethod(JSONObject.class, methodName, params.length).invoke(account.getSettings(), params);
		return result == null ? null : result.toString();
	}
}
