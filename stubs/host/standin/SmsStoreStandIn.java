/*
 * Stand-in for the device's SMS store (authority "sms"), for tests and the start command: keeps
 * the dates of messages inserted under content://sms/sent and notifies content://sms.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the device's SMS store, query ignores the URI, projection, selection and sort order and
 * gives only a date column, while delete and update change nothing.
 */
public class SmsStoreStandIn extends ContentProvider {
	private final List<Long> sentDates = new ArrayList<Long>();

	public boolean onCreate() {
		return true;
	}

	/** Sent messages, newest first. */
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { "date" });
		List<Long> dates = new ArrayList<Long>(sentDates);
		Collections.sort(dates, Collections.reverseOrder());
		for (Long date : dates)
			c.addRow(new Object[] { date });
		return c;
	}

	public Uri insert(Uri uri, ContentValues values) {
		sentDates.add(values.getAsLong("date"));
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		return Uri.withAppendedPath(uri, Integer.toString(sentDates.size()));
	}

	public String getType(Uri uri) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
