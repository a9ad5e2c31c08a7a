/*
 * Lets the user pick a backup file and restore chosen parts of it into the app's providers and
 * accounts. On start it opens the latest backup found in the backup directory; the browse button
 * can swap in another file chosen through a file dialog. refreshList fills a multiple-choice list
 * with one checked entry per item key the file holds and one per account. Restore hands the
 * checked entries to RestoreTask, which works off the UI thread, saves providers before accounts,
 * reports progress in dialog 1, and shows dialog 2 or an alert at the end. Backup-to-saved
 * provider ids pass through BackupSession.providerIds.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.melsazo.android.service.util.DebugConfig;
import com.lamerman.FileDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupRestoreActivity extends ListActivity implements
		View.OnClickListener {

	EditText fileNameEdit;
	Button restoreButton;
	Button browseButton;
	ArrayList items;
	BackupListAdapter adapter;
	ProgressDialog progressDialog;

	/**
	 * The open backup, owned by this activity: closed and set to null in onStop, and replaced only
	 * after a new file has opened without error.
	 */
	BackupFile backupFile;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore);
		items = new ArrayList();
		adapter = new BackupListAdapter(this);
		setListAdapter(adapter);
		getListView().setTextFilterEnabled(true);
		getListView().setItemsCanFocus(false);
		// Each row keeps its own checked state, which getCheckedItems reads when restore is
		// pressed.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		fileNameEdit = (EditText) findViewById(R.id.textChooseBackupFile);
		restoreButton = (Button) findViewById(R.id.buttonRestore);
		restoreButton.setOnClickListener(this);
		browseButton = (Button) findViewById(R.id.buttonBrowse);
		browseButton.setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resets the BackupSession state that RestoreTask fills, then releases the file; since
		// backupFile is now null, the next onStart reopens the latest backup.
		BackupSession.reset();
		if (backupFile != null) {
			backupFile.close();
			backupFile = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (backupFile == null) {
			backupFile = openLatestBackup();
			refreshList();
		}
	}

	private void refreshList() {
		adapter.clear();
		// Starts from the empty state, which stays in place with restore disabled when no file is
		// open.
		fileNameEdit.setText(R.string.please_choose_backup_file);
		restoreButton.setEnabled(false);
		if (backupFile != null) {
			String name = backupFile.getFileName();
			fileNameEdit.setText(name);
			restoreButton.setEnabled(true);
			for (Object[] item : BackupUtils.ITEMS) {
				String key = (String) item[0];
				if (backupFile.hasAccount(key)) {
					adapter.add(new BackupEntryItem(key, (Integer) item[1]));
					// getCount() - 1 is the row just added, so every entry starts checked.
					getListView().setItemChecked(adapter.getCount() - 1, true);
				}
			}
			// Add checkbox for each account
			Map<String, ?> accounts = BackupUtils.loadAccounts();
			// Each account in the backup gets a checked row; the currently stored accounts are
			// passed to every row.
			for (JSONObject account : (Collection<JSONObject>) backupFile.getAccounts().values()) {
				adapter.add(new AccountBackupItem(account, name, accounts));
				getListView().setItemChecked(adapter.getCount() - 1, true);
			}
		}
	}

	private BackupFile openLatestBackup() {
		BackupFile latest = null;
		File dir = BackupUtils.getBackupDir();
		if (dir.exists()) {
			Object[] params = new Object[2];
			// The listFiles result is discarded: the filter is run for the File it leaves in
			// params[0], which stays null if it picks none.
			dir.listFiles(new LatestBackupFilter(this, params));
			File current = (File) params[0];
			if (current != null) {
				// A file that fails to open leaves latest null, so the screen shows no backup
				// instead of failing; the error is logged only when debugging is on.
				try {
					latest = new BackupFile(current);
				} catch (RuntimeException e) {
					if (DebugConfig.debug)
						Log.v("AnyBalance:BackupRestoreActivity", Log
								.getStackTraceString(e));
				} catch (IOException e) {
					if (DebugConfig.debug)
						Log.v("AnyBalance:BackupRestoreActivity", Log
								.getStackTraceString(e));
				}
			}
		}
		return latest;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.buttonRestore) {
            List list = adapter.getCheckedItems();
            // The checked entries travel as the single element of the array that doInBackground
            // reads as lists[0].
            new RestoreTask(this).execute(new List[] { list });
		} else if (view.getId() == R.id.buttonBrowse) {
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			intent.putExtra("START_PATH", BackupUtils.getBackupDir()
					.getAbsolutePath());
			intent.putExtra("SELECTION_MODE", 1);
			intent.putExtra("FORMAT_FILTER",
					new String[] { "abb" });
			// onActivityResult checks only resultCode, not this request code.
			startActivityForResult(intent, 1/* FILE_DIALOG */);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			progressDialog = new ProgressDialog(this);
			progressDialog.setIcon(android.R.drawable.ic_dialog_info);
			progressDialog.setTitle(R.string.restoring_backup);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Max 100 matches the percentages that RestoreTask publishes.
			progressDialog.setMax(100);
			dialog = progressDialog;
			break;
		case 2:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.restoring_succeeded)
					.setNegativeButton(R.string.button_ok, null).create();
			break;
		}
		return dialog;
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String path = data.getStringExtra("RESULT_PATH");
			try {
				// The new file is opened before the old one is closed, so a failure keeps the
				// current file and list and shows the error message in an alert.
				BackupFile newBackupFile = new BackupFile(new File(path));
				if (backupFile != null)
					backupFile.close();
				backupFile = newBackupFile;
				refreshList();
			} catch (RuntimeException e) {
				new AlertDialog.Builder(BackupRestoreActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_warning)
						.setMessage(e.getMessage())
						.setNegativeButton(R.string.button_ok, null).show();
			} catch (IOException e) {
				new AlertDialog.Builder(BackupRestoreActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_warning)
						.setMessage(e.getMessage())
						.setNegativeButton(R.string.button_ok, null).show();
			}
		}
	}

	/** Restores the checked entries, providers before accounts, with progress in dialog 1. */
	static class RestoreTask extends AsyncTask<List, Integer, Exception> {
		private final BackupRestoreActivity activity;
		private final BackupFile backup;
		private final Set<String> missingProviders = new LinkedHashSet<String>();

		RestoreTask(BackupRestoreActivity activity) {
			this.activity = activity;
			// The file is taken when the task is built, not read from the activity later.
			this.backup = activity.backupFile;
		}

		@Override
		protected void onPreExecute() {
			activity.showDialog(1);
		}

		@Override
		protected Exception doInBackground(List... lists) {
			// Two passes put every BackupEntryItem before every AccountBackupItem; other types are
			// dropped. This way providers are saved and mapped before accounts look them up.
			List<Object> entries = new ArrayList<Object>();
			for (Object entry : lists[0])
				if (entry instanceof BackupEntryItem)
					entries.add(entry);
			for (Object entry : lists[0])
				if (entry instanceof AccountBackupItem)
					entries.add(entry);
			try {
				for (int i = 0; i < entries.size(); i++) {
					if (entries.get(i) instanceof AccountBackupItem)
						restoreAccount(((AccountBackupItem) entries.get(i)).account);
					else
						restoreProviders(backup.getProviders());
					// Integer percent of entries done, e.g. 3 entries give 33, 66, 100; with no
					// entries the loop never divides.
					publishProgress((i + 1) * 100 / entries.size());
				}
				// Accounts whose provider could not be found were skipped, but the others were
				// still restored; they are reported together in one message here.
				if (!missingProviders.isEmpty())
					return new Exception(activity.getString(R.string.providers_not_installed, TextUtils.join(", ", missingProviders)));
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		private static ContentResolver resolver() {
			return AnyBalanceApplication.getContext().getContentResolver();
		}

		private void restoreProviders(JSONArray providers) throws JSONException {
			for (int i = 0; i < providers.length(); i++) {
				JSONObject provider = providers.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (Iterator<String> keys = provider.keys(); keys.hasNext();) {
					String key = keys.next();
					// _id is left out so Provider.save gives the row its own id; every other value
					// is stored as its string form, and JSON null as null.
					if (!key.equals("_id"))
						values.put(key, provider.isNull(key) ? null : provider.get(key).toString());
				}
				long id = Provider.save(values);
				// Records backup id to saved id, the mapping restoreAccount looks up first.
				BackupSession.providerIds.put(provider.getLong("_id"), id);
			}
		}

		/** The backup's provider with that id, here found by its textid; null, noted as missing, when none is. */
		private Long installedProvider(long providerId) throws JSONException {
			JSONArray providers = backup.getProviders();
			for (int i = 0; i < providers.length(); i++) {
				JSONObject provider = providers.getJSONObject(i);
				// optLong gives 0 when _id is absent.
				if (provider.optLong("_id") != providerId)
					continue;
				Long id = Provider.idOf(provider.optString("textid"));
				if (id == null)
					missingProviders.add(provider.optString("name", provider.optString("textid")));
				return id;
			}
			// No provider with this id in the backup, so the raw id is reported.
			missingProviders.add(String.valueOf(providerId));
			return null;
		}

		private void restoreAccount(JSONObject account) throws JSONException {
			long providerId = account.getLong("providerid");
			Long restored = BackupSession.providerIds.get(providerId);
			// Uses the id saved in this session, else an installed provider with the same textid;
			// with neither, the account is skipped.
			if (restored == null && (restored = installedProvider(providerId)) == null)
				return;
			ContentValues values = new ContentValues();
			values.put("name", account.getString("name"));
			values.put("providerid", restored);
			// A null or absent settings value is stored as an empty JSON object.
			values.put("settings", account.isNull("settings") ? "{}" : account.get("settings").toString());
			Uri row = ContentUris.withAppendedId(AccountsContent.CONTENT_URI, account.getLong("_id"));
			// Updates the row with the backup's _id; if none matched (update returns 0), it
			// inserts with that same _id. For example, account 7 missing locally is inserted as
			// row 7.
			if (resolver().update(row, values, null, null) == 0) {
				values.put("_id", account.getLong("_id"));
				resolver().insert(AccountsContent.CONTENT_URI, values);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// progressDialog exists by now because showDialog(1) in onPreExecute made
			// onCreateDialog build it.
			activity.progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Exception error) {
			// The progress dialog closes before either the success dialog or the alert with the
			// error message is shown.
			activity.dismissDialog(1);
			if (error == null)
				activity.showDialog(2);
			else
				new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_warning).setMessage(error.getMessage())
						.setNegativeButton(R.string.button_ok, null).show();
		}
	}
}
