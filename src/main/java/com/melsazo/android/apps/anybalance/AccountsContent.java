/*
 * Alias for AnyBalanceProvider's accounts table URI, used wherever accounts are queried.
 */
package com.melsazo.android.apps.anybalance;

import android.net.Uri;

public class AccountsContent {
	public static final Uri CONTENT_URI = AnyBalanceProvider.Contracts.AccountsTable.CONTENT_URI;
}
