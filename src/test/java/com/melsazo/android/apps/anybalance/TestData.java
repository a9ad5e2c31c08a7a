/*
 * Each helper fills a ContentValues row and inserts it through the application's ContentResolver,
 * so tests pass through the app's own providers. The provider and account helpers return the new
 * row's id, parsed from the inserted URI. Later rows link to those ids through providerid and
 * accountid.
 */
package com.melsazo.android.apps.anybalance;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import org.robolectric.RuntimeEnvironment;

/** Rows for tests, inserted through the app's own provider. */
public class TestData {
	/** A two-level tariff: balance, and traffic with its child left. */
	public static final String COUNTERS = "[{\"id\":\"balance\",\"name\":\"Balance\",\"suffix\":\" r\"},"
			+ "{\"id\":\"traffic\",\"name\":\"Traffic\",\"counters\":[{\"id\":\"left\",\"name\":\"Left\",\"type\":\"text\",\"prefix\":\"~\"}]}]";

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	public static long provider(String textid, String counters, String script) {
		ContentValues v = new ContentValues();
		v.put("textid", textid);
		v.put("name", "Provider " + textid);
		v.put("version", "2");
		v.put("description", "Reads " + textid);
		v.put("counters", counters);
		// Every provider made here declares login and url as its preferences, whatever the test.
		v.put("preferences", "[\"login\",\"url\"]");
		v.put("script", script);
		return ContentUris.parseId(resolver().insert(AnyBalanceProvider.Contracts.ProvidersTable.CONTENT_URI, v));
	}

	public static long account(String name, long providerId, String settings) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("providerid", providerId);
		v.put("settings", settings);
		return ContentUris.parseId(resolver().insert(AccountsContent.CONTENT_URI, v));
	}

	/**
	 * The inserted URI is dropped, so unlike the other two helpers this one gives back no id.
	 */
	public static void request(long accountId, long time, String counters) {
		ContentValues v = new ContentValues();
		v.put("accountid", accountId);
		v.put("request_time", time);
		v.put("counters", counters);
		resolver().insert(AnyBalanceProvider.Contracts.CountersTable.CONTENT_URI, v);
	}
}
