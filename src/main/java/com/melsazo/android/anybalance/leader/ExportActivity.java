/*
 * Lets the user request a password and upload every stored account to a remote service through
 * LeaderClient, then polls the asynchronous result on the main thread. A click stores the call's
 * Future in pendingRequest and an action code in pendingAction, then runs checkPendingRequest.
 * That method reposts itself every 200 ms through handler while handler is set. Once the Future is
 * done, it shows a toast or dialog for that action and clears both fields. onPause drops the
 * handler and onResume creates a new one and restarts the polling.
 */
package com.melsazo.android.anybalance.leader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melsazo.android.apps.anybalance.R;
import com.melsazo.android.apps.anybalance.AccountsContent;
import com.melsazo.android.apps.anybalance.Provider;
import com.melsazo.android.apps.anybalance.Account;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportActivity extends Activity implements View.OnClickListener {

	/**
	 * Action code of the outstanding call: 0 none, 1 password request, 2 account import; it picks
	 * the success message checkPendingRequest shows.
	 */
	int pendingAction = 0;

	/**
	 * Future of the call in flight, or null when there is none; while it is set, the password and
	 * export buttons stay disabled.
	 */
	Future pendingRequest;
	/**
	 * Posts pollTask; it is null while paused, so checkPendingRequest stops reposting.
	 */
	Handler handler = new Handler();
	LeaderClient api;
	Animation fadeAnimation;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.leaderexport);
		
		api = new LeaderClient();

		Button button = (Button) findViewById(R.id.buttonGetPassword);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.buttonGetPayStore);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.buttonExport);
		button.setOnClickListener(this);

		fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.alfa);

		// Starts the polling loop; with no request outstanding this only enables the buttons and
		// schedules the next check.
		checkPendingRequest();
	}

	Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			checkPendingRequest();
		}
	};

	/**
	 * Reads the result only when the Future is done, so get() does not block the UI thread. It
	 * then resets the state, updates the buttons and schedules the next poll.
	 */
	final void checkPendingRequest() {
		try {
			if (pendingRequest != null && pendingRequest.isDone()) {
				JSONObject response = (JSONObject) pendingRequest.get();
				if (pendingAction == 1) {
					Toast.makeText(this, R.string.password_has_been_sent,
							Toast.LENGTH_LONG).show();
				} else if (pendingAction == 2) {
					String message = getString(R.string.accounts_imported_ok);
					// Names listed under warnings.canNotResolveId replace the plain success text;
					// for entries A and B the message ends with "A, B".
					if (response != null && response.optJSONObject("warnings") != null) {
						JSONObject warnings = response.optJSONObject("warnings");
						JSONArray canNotResolveId = warnings.optJSONArray("canNotResolveId");
						if(canNotResolveId != null){
							StringBuilder msg = new StringBuilder();
							msg.append(getString(R.string.accounts_imported_except)).append(getString(R.string.accounts_not_resolved));
							for(int i=0;i<canNotResolveId.length();i++){
								msg.append(canNotResolveId.optJSONObject(i).optString("name"));
								// Separator goes after every name but the last; with three names,
								// only indexes 0 and 1 get one.
								if(i!=canNotResolveId.length() - 1)
									msg.append(", ");
							}
							message = msg.toString();
						}
					}
	
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.import_accounts)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(message)
							.setCancelable(false);
					builder.setPositiveButton(android.R.string.ok, null);
					// The negative button opens the same store page as the separate store button.
					builder.setNegativeButton(R.string.get_paystore, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
		                    startActivity(new Intent(Intent.ACTION_VIEW, 
		                            Uri.parse("https://play.google.com/store/apps/details?id=ru.leadermt.paystore")));
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
					
				}

				pendingRequest = null;
				pendingAction = 0;
			}
		} catch (InterruptedException e) {

		} catch (ExecutionException e) {
			// State is cleared first so the buttons below are re-enabled after a failed call.
			pendingRequest = null;
			pendingAction = 0;

			// ExecutionException wraps what the call threw, so the cause's message is preferred.
			String error = e.getCause() != null ? e.getCause().getMessage()
					: e.getMessage();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_dialog_warning)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(error)
					.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, null);

			AlertDialog alert = builder.create();
			alert.show();
		}

		// True when no request is in flight.
		boolean pending = pendingRequest == null;
		findViewById(R.id.buttonGetPassword).setEnabled(pending);
		findViewById(R.id.buttonExport).setEnabled(pending);
		if(pending){
			findViewById(R.id.buttonGetPassword).setAnimation(null);
			findViewById(R.id.buttonExport).setAnimation(null);
		}
		if (handler != null)
			handler.postDelayed(pollTask, 200);
	}

	private String getLoginPhone() {
		String login = ((EditText) findViewById(R.id.editTextLogin)).getText()
				.toString();
		// Accepts a plus sign and three dash-separated digit groups with optional surrounding
		// spaces; " +7-123-4567 " is trimmed and stripped of non-digits to "71234567". Any other
		// text shows dialog 1 and returns null.
		if (!login.matches("\\s*\\+\\d+-\\d+-\\d+\\s*")) {
			showDialog(1);
			return null;
		}

		return login.trim().replaceAll("\\D", "");
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.buttonGetPassword: {
				String login = getLoginPhone();
				if (login != null) {
					JSONObject req = new JSONObject();

					req.put("login", login);
					req.put("lang", getString(R.string.paystore_lang));

					pendingAction = 1;
					// Polling straight away disables the buttons while the call runs.
					pendingRequest = api.callAsync("ps_register", req);
					v.setAnimation(fadeAnimation);
					
					checkPendingRequest();
				}
				break;
			}
			case R.id.buttonGetPayStore: {
				startActivity(new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://play.google.com/store/apps/details?id=ru.leadermt.paystore")));
				break;
			}
			case R.id.buttonExport: {
				exportAccounts(v);
				break;
			}

			}
		} catch (JSONException e) {
		}
	}

	private void exportAccounts(View v) {
		// Queries all rows with no projection, filter or order.
		Cursor c = getContentResolver().query(AccountsContent.CONTENT_URI, null, null, null, null);

		if (c == null)
			return;

		try {
			String login = getLoginPhone();
			if (login == null)
				return;

			String password = ((EditText) findViewById(R.id.editTextPassword))
					.getText().toString();
			// An empty password shows dialog 2 and aborts the export.
			if (TextUtils.isEmpty(password)) {
				showDialog(2);
				password = null;
			}

			if (password == null)
				return;

			JSONObject req = new JSONObject();
			JSONArray jaccounts = new JSONArray();
			req.put("accounts", jaccounts);
			req.put("login", login);
			req.put("password", password);
			req.put("lang", getString(R.string.paystore_lang));

			// Each cursor row becomes one Account and one JSON entry in "accounts".
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Account account = new Account(c);

				Provider provider = account.getProvider();

				JSONObject jacc = new JSONObject();
				jacc.put("textid", provider.textId);
				jacc.put("name", account.name);
				JSONObject ssettings = account.getSettings();
				JSONObject esettings = new JSONObject();
				jacc.put("settings", esettings);
				// optString yields an empty string when the account has no stored freq.
				jacc.put("freq", ssettings.optString("freq"));

				// Collect settings which export
				Set<String> prefs = provider.getSettingKeys();

				// Only keys the provider declares are copied, so other stored settings are left
				// out of the upload.
				for (String pref : prefs) {
					if (ssettings.has(pref))
						esettings.put(pref, ssettings.opt(pref));
				}

				jaccounts.put(jacc);

				c.moveToNext();
			}

			pendingAction = 2;
			pendingRequest = api.callAsync("ps_import", req);
			v.setAnimation(fadeAnimation);
			
			checkPendingRequest();

		} catch (JSONException e) {

		} finally {
			// Runs on every exit path, including the early returns for a bad login or password.
			c.close();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only ids 1 and 2 build a dialog; any other id returns null.
		Dialog dialog = null;

		switch (id) {
		case 1: {
			dialog = createWarningDialog(R.string.wrong_phone_format);
			break;
		}
		case 2: {
			dialog = createWarningDialog(R.string.wrong_empty_pass);
			break;
		}
		}

		return dialog;
	}

	private Dialog createWarningDialog(int stringId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_dialog_warning)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(stringId).setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);

		return builder.create();
	}

	@Override
	protected void onPause() {
		// A pollTask already queued still runs once, then sees the null handler and stops
		// reposting.
		handler = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A fresh handler restarts the 200 ms polling chain.
		handler = new Handler();
		checkPendingRequest();
		super.onResume();
	}

}
