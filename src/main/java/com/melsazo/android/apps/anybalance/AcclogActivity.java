/*
 * Shows an account's name followed by its script log, which AccountUpdater deletes at the start of
 * each run and then appends to through onTrace.
 */
package com.melsazo.android.apps.anybalance;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** What the account's provider script traced in its last update. */
public class AcclogActivity extends TextScreenActivity {
	/**
	 * One file per account in the app's private files directory; for example, account 7 logs to
	 * acclog_7.txt.
	 */
	static File logFile(Context context, long accountId) {
		return new File(context.getFilesDir(), "acclog_" + accountId + ".txt");
	}

	@Override
	CharSequence buildText() throws Exception {
		Account account = new Account(accountId());
		File log = logFile(this, account.id);
		// With no log yet, only the name is shown.
		if (!log.exists())
			return account.name;
		InputStream is = new FileInputStream(log);
		try {
			return account.name + "\n\n" + AppUtils.readStream(is, null);
		} finally {
			is.close();
		}
	}
}
