/*
 * Helpers for the backup screens: the list of fixed items, the accounts on the device, and the
 * backup directory on external storage.
 */
package com.melsazo.android.apps.anybalance;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BackupUtils {
	/** The fixed items a backup may hold: key, and the string that names it. */
	public static final Object[][] ITEMS = { { "providers", R.string.backup_providers } };

	/** Id -> name of the accounts here. */
	public static Map<String, String> loadAccounts() {
		Map<String, String> accounts = new HashMap<String, String>();
		Cursor c = AnyBalanceApplication.getContext().getContentResolver().query(AccountsContent.CONTENT_URI,
				new String[] { "_id", "name" }, null, null, null);
		try {
			// Ids are stored as strings so they match the backup's account keys, as
			// AccountBackupItem compares them.
			while (c.moveToNext())
				accounts.put(Long.toString(c.getLong(0)), c.getString(1));
		} finally {
			c.close();
		}
		return accounts;
	}

	public static File getBackupDir() {
		// Sits beside AppUtils' export directory, both under AnyBalance on external storage.
		return new File(Environment.getExternalStorageDirectory(), "AnyBalance/backup");
	}
}
