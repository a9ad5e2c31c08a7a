/*
 * Raised by Account's id constructor when the accounts query returns no row.
 */
package com.melsazo.android.apps.anybalance;

/** No account has the requested id. */
public class AccountLoadException extends AccountException {
	public AccountLoadException(long id) {
		super("Account " + id + " not found");
	}
}
