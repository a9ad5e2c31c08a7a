/*
 * A checked exception carrying a message about an account that could not be used.
 */
package com.melsazo.android.apps.anybalance;

public class AccountException extends Exception {
	public AccountException(String message) {
		super(message);
	}
}
