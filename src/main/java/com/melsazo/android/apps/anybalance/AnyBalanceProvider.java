/*
 * Exposes three SQLite tables, accounts, providers and counters, through one content provider.
 * Every operation maps the URI's first path segment to a table. For a row URI it prepends an _id
 * condition and its argument to the caller's selection. Writes notify the whole table's URI and
 * queries register on that URI, so a change to any row refreshes every cursor on the table.
 */
package com.melsazo.android.apps.anybalance;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/** The app's data: content://AUTHORITY/table for a table, content://AUTHORITY/table/id for a row. */
public class AnyBalanceProvider extends ContentProvider {
	public static final String AUTHORITY = "com.melsazo.android.apps.anybalance.provider";
	/**
	 * The only first path segments accepted; any other URI throws IllegalArgumentException.
	 */
	private static final List<String> TABLES = Arrays.asList("accounts", "providers", "counters");

	public static final class Contracts {
		public static final class AccountsTable {
			public static final Uri CONTENT_URI = tableUri("accounts");
		}

		public static final class ProvidersTable {
			public static final Uri CONTENT_URI = tableUri("providers");
		}

		public static final class CountersTable {
			public static final Uri CONTENT_URI = tableUri("counters");
		}
	}

	private SQLiteOpenHelper helper;

	static Uri tableUri(String table) {
		return Uri.parse("content://" + AUTHORITY + "/" + table);
	}

	@Override
	public boolean onCreate() {
		// Schema version 1. The database is opened on the first getReadableDatabase or
		// getWritableDatabase call.
		helper = new SQLiteOpenHelper(getContext(), "anybalance.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, providerid INTEGER, settings TEXT)");
				db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY AUTOINCREMENT, textid TEXT UNIQUE, name TEXT, version TEXT, description TEXT, counters TEXT, preferences TEXT, script TEXT, icon TEXT)");
				db.execSQL("CREATE TABLE counters (_id INTEGER PRIMARY KEY AUTOINCREMENT, accountid INTEGER, request_time INTEGER, counters TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public void shutdown() {
		helper.close();
	}

	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !TABLES.contains(segments.get(0)))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return segments.get(0);
	}

	/** For a row URI, narrows the selection to that row's _id, given as a parameter. */
	private static String selection(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		// The parentheses keep an OR in the caller's clause inside the _id match; for example,
		// "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)".
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] selectionArgs(Uri uri, String[] args) {
		if (uri.getPathSegments().size() < 2)
			return args;
		// The id goes first to match the leading ? that selection adds. Row 5 with args ["x"]
		// gives ["5","x"], and null args give ["5"].
		String[] result = new String[args == null ? 1 : args.length + 1];
		result[0] = uri.getPathSegments().get(1);
		if (args != null)
			System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

	private void notifyChange(String table) {
		getContext().getContentResolver().notifyChange(tableUri(table), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		Cursor c = helper.getReadableDatabase().query(table, projection, selection(uri, selection),
				selectionArgs(uri, selectionArgs), null, null, sortOrder);
		// Registered on the table URI that the writes notify, so a cursor from a row URI is
		// refreshed too.
		c.setNotificationUri(getContext().getContentResolver(), tableUri(table));
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ "vnd.anybalance." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		// insertOrThrow throws SQLException instead of returning -1, so a failed insert notifies
		// nothing.
		long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
		notifyChange(table);
		return ContentUris.withAppendedId(tableUri(table), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		int count = helper.getWritableDatabase().delete(table, selection(uri, selection), selectionArgs(uri, selectionArgs));
		// Observers are notified even when no row matched.
		notifyChange(table);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		int count = helper.getWritableDatabase().update(table, values, selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		notifyChange(table);
		return count;
	}
}
