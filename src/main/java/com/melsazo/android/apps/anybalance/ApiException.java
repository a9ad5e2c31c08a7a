/*
 * A checked exception for a failed API step, such as a server error or a captcha left without a
 * code.
 */
package com.melsazo.android.apps.anybalance;

public class ApiException extends Exception {
	public ApiException(String message) {
		super(message);
	}
}
