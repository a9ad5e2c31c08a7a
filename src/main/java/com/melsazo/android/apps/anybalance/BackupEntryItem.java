/*
 * Pairs a backup key with a string resource. The list row shows the localized label through
 * toString, while the key stays available for the restore.
 */
package com.melsazo.android.apps.anybalance;

/** A fixed backup item, such as the providers, in the restore list. */
public class BackupEntryItem {
	final String key;
	private final int stringId;

	public BackupEntryItem(String key, int stringId) {
		this.key = key;
		this.stringId = stringId;
	}

	@Override
	public String toString() {
		return AnyBalanceApplication.getContext().getString(stringId);
	}
}
