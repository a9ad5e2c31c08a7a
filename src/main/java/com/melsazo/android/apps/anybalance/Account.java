/*
 * Loads one row of the accounts table through the content resolver, either by id or from a cursor
 * already on the row, and keeps its settings JSON in memory. The provider and tariff are looked up
 * afresh on each call. getLatestCounters reads the newest stored result from the counters table.
 * getAvailableCounters combines the tariff's counter list with per-counter states kept under
 * "counters" in the settings to decide which counters are shown.
 */
package com.melsazo.android.apps.anybalance;

import android.content.ContentUris;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.melsazo.android.apps.anybalance.Tariff.Counter;

/** An accounts row: one account at a service provider and its settings. */
public class Account {
	public long id;
	public String name;
	public long providerId;
	/**
	 * Never null after load, because a missing or unparsable settings column becomes an empty
	 * object. AccountUpdater changes this object in place.
	 */
	private JSONObject settings;

	public Account(long id) throws AccountLoadException {
		Cursor c = AnyBalanceApplication.getContext().getContentResolver().query(
				ContentUris.withAppendedId(AccountsContent.CONTENT_URI, id), null, null, null, null);
		try {
			// An empty cursor means no row has this id; the finally block still closes the cursor.
			if (!c.moveToFirst())
				throw new AccountLoadException(id);
			load(c);
		} finally {
			c.close();
		}
	}

	/**
	 * The cursor must already be on an accounts row; this constructor neither moves nor closes it.
	 */
	public Account(Cursor c) {
		load(c);
	}

	private void load(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("_id"));
		name = c.getString(c.getColumnIndexOrThrow("name"));
		providerId = c.getLong(c.getColumnIndexOrThrow("providerid"));
		try {
			String json = c.getString(c.getColumnIndexOrThrow("settings"));
			settings = json == null ? new JSONObject() : new JSONObject(json);
		} catch (JSONException e) {
			settings = new JSONObject();
		}
	}

	public JSONObject getSettings() {
		return settings;
	}

	public Provider getProvider() {
		return new Provider(providerId);
	}

	public Tariff getTariff() {
		return getProvider().getTariff();
	}

	/** The counters object of the newest stored request, with its "__time"; null when there is none. */
	public JSONObject getLatestCounters() {
		Cursor c = AnyBalanceApplication.getContext().getContentResolver().query(
				AnyBalanceProvider.Contracts.CountersTable.CONTENT_URI, null, "accountid=?",
				new String[] { Long.toString(id) }, "request_time DESC");
		try {
			// Rows are sorted by request_time descending, so the first row is the newest.
			// Unparsable JSON gives null, the same as an empty table.
			return c.moveToFirst() ? new JSONObject(c.getString(c.getColumnIndexOrThrow("counters"))) : null;
		} catch (JSONException e) {
			return null;
		} finally {
			c.close();
		}
	}

	/** The tariff's counters that the account's settings do not hide, in tariff order. */
	public List<Counter> getAvailableCounters() {
		Tariff tariff = getTariff();
		JSONObject states = getCounterStates(tariff, settings);
		List<Counter> result = new ArrayList<Counter>();
		// A counter with no saved state counts as 0 and stays available; only -1 hides it.
		for (Counter counter : tariff.getCounters())
			if (states.optInt(counter.fullKey, 0) != -1)
				result.add(counter);
		return result;
	}

	/** fullKey -> state (1 shown, -1 hidden, 0 default) of the tariff's counters that accountData holds. */
	public static JSONObject getCounterStates(Tariff tariff, JSONObject accountData) {
		JSONObject result = new JSONObject();
		JSONObject saved = accountData.optJSONObject("counters");
		if (saved == null)
			return result;
		try {
			// Saved states for keys the tariff no longer has are dropped from the result.
			for (String fullKey : tariff.getCounterMap().keySet())
				if (saved.has(fullKey))
					result.put(fullKey, saved.optInt(fullKey));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
