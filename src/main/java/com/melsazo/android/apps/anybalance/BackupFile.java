/*
 * Parses a backup file once, in the constructor, and answers queries on the parsed JSON: its
 * providers array, its accounts by id, and whether a top-level item is present. close drops the
 * parsed data, so every query must come before it.
 */
package com.melsazo.android.apps.anybalance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A backup: UTF-8 JSON {"providers": [providers rows], "accounts": {"id": {"_id", "name",
 * "providerid", "settings"}}}.
 */
public class BackupFile {
	private final File file;
	private JSONObject backup;

	/** IOException when the file can't be read, RuntimeException when it holds no backup. */
	public BackupFile(File file) throws IOException {
		this.file = file;
		InputStream is = new FileInputStream(file);
		try {
			backup = new JSONObject(AppUtils.readStream(is, null));
			// Valid JSON with neither key, such as {}, is rejected too.
			if (!backup.has("providers") && !backup.has("accounts"))
				throw new JSONException("no backup items");
		} catch (JSONException e) {
			// Rethrown unchecked with the file name, so callers can tell a bad file from an
			// unreadable one by the exception type.
			throw new RuntimeException(file.getName() + " is not a backup: " + e.getMessage());
		} finally {
			is.close();
		}
	}

	public String getFileName() {
		return file.getName();
	}

	/** Whether the backup holds that top-level item. */
	public boolean hasAccount(String key) {
		return backup.has(key);
	}

	public JSONArray getProviders() {
		JSONArray providers = backup.optJSONArray("providers");
		// An absent array gives an empty one, so callers can iterate without a null check.
		return providers == null ? new JSONArray() : providers;
	}

	/** Account id -> account object. */
	public Map<String, JSONObject> getAccounts() {
		// The LinkedHashMap keeps the order that keys() yields. A member that is not an object
		// maps to null.
		Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
		JSONObject all = backup.optJSONObject("accounts");
		if (all != null)
			for (Iterator<String> ids = all.keys(); ids.hasNext();) {
				String id = ids.next();
				accounts.put(id, all.optJSONObject(id));
			}
		return accounts;
	}

	public void close() {
		backup = null;
	}
}
