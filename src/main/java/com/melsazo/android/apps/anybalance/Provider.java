/*
 * Loads, finds and saves rows of the providers table through the app's content resolver, and
 * derives a tariff and preference keys from a row. The constructor reads one row by _id into the
 * fields. idOf finds an _id by textid, and save uses it to choose between insert and update, so
 * textid acts as the unique key. getTariff and getSettingKeys parse the stored JSON text again on
 * each call.
 */
package com.melsazo.android.apps.anybalance;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/** A providers row: what the repository installed for one service provider. */
public class Provider {
	public long id;
	public String textId;
	public String name;
	public String version;
	public String description;
	String counters;
	String preferences;
	String icon;
	String script;

	/** Throws IllegalArgumentException when no provider has that id. */
	public Provider(long id) {
		Cursor c = AnyBalanceApplication.getContext().getContentResolver().query(
				ContentUris.withAppendedId(AnyBalanceProvider.Contracts.ProvidersTable.CONTENT_URI, id), null, null, null, null);
		// The cursor is closed in finally, including when the row is missing and the constructor
		// throws.
		try {
			if (!c.moveToFirst())
				throw new IllegalArgumentException("Provider " + id + " not found");
			this.id = id;
			// getColumnIndexOrThrow fails at once if a column is absent, instead of reading index
			// -1.
			textId = c.getString(c.getColumnIndexOrThrow("textid"));
			name = c.getString(c.getColumnIndexOrThrow("name"));
			version = c.getString(c.getColumnIndexOrThrow("version"));
			description = c.getString(c.getColumnIndexOrThrow("description"));
			counters = c.getString(c.getColumnIndexOrThrow("counters"));
			preferences = c.getString(c.getColumnIndexOrThrow("preferences"));
			icon = c.getString(c.getColumnIndexOrThrow("icon"));
			script = c.getString(c.getColumnIndexOrThrow("script"));
		} finally {
			c.close();
		}
	}

	/** The _id of the providers row with that textid, or null. */
	static Long idOf(String textId) {
		Cursor c = AnyBalanceApplication.getContext().getContentResolver().query(
				AnyBalanceProvider.Contracts.ProvidersTable.CONTENT_URI, new String[] { "_id" }, "textid=?", new String[] { textId }, null);
		try {
			// If several rows share a textid, only the first one's _id is returned.
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	/** Inserts the providers row, or updates the one with its textid; returns its _id. */
	static long save(ContentValues values) {
		ContentResolver resolver = AnyBalanceApplication.getContext().getContentResolver();
		Uri table = AnyBalanceProvider.Contracts.ProvidersTable.CONTENT_URI;
		String textId = values.getAsString("textid");
		Long id = idOf(textId);
		// With no row yet the values are inserted, and parseId takes the new _id from the returned
		// uri's last segment; for example, a uri ending in /7 gives 7.
		if (id == null)
			return ContentUris.parseId(resolver.insert(table, values));
		// Otherwise the row is updated by textid and the _id found earlier is returned, because
		// update only gives a row count.
		resolver.update(table, values, "textid=?", new String[] { textId });
		return id;
	}

	public Tariff getTariff() {
		return new Tariff(id, name, counters);
	}

	/** The keys of the provider's preferences, in their order. */
	public Set<String> getSettingKeys() {
		Set<String> keys = new LinkedHashSet<String>();
		// parseArray gives an empty array for null, empty or malformed text, so such a provider
		// has an empty set. optString turns non-string entries into text, and duplicate keys
		// collapse into one.
		JSONArray prefs = Tariff.parseArray(preferences);
		for (int i = 0; i < prefs.length(); i++)
			keys.add(prefs.optString(i));
		return keys;
	}

	/** One icon size is stored, so both sizes give the same file; null when the provider has none. */
	public String getIconPath(boolean large) {
		return icon;
	}
}
