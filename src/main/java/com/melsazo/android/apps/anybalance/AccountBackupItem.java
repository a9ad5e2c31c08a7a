/*
 * Wraps one account object from a backup for the restore list. Its text is the account's name, or
 * the backup_replaces string formatted with that name when an account with the same _id exists
 * here.
 */
package com.melsazo.android.apps.anybalance;

import java.util.Map;

import org.json.JSONObject;

/** An account of the backup in the restore list; marked when it will replace one here. */
public class AccountBackupItem {
	final JSONObject account;
	private final boolean replaces;

	public AccountBackupItem(JSONObject account, String fileName, Map<String, ?> accounts) {
		this.account = account;
		// The map is keyed by account id as text, as BackupUtils.loadAccounts builds it, so the
		// ids are compared as strings.
		this.replaces = accounts.containsKey(account.optString("_id"));
	}

	@Override
	public String toString() {
		String name = account.optString("name");
		return replaces ? AnyBalanceApplication.getContext().getString(R.string.backup_replaces, name) : name;
	}
}
