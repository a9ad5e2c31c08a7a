/*
 * Maps the market's integer response codes to constants by ordinal, so the order of the
 * declarations must not change.
 */
package com.melsazo.android.apps.anybalance;

/** The market's billing response codes, in its order. */
public enum ResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

	public static ResponseCode fromValue(int value) {
		ResponseCode[] values = values();
		// Out-of-range values such as -1 or 7 fall back to RESULT_ERROR.
		return value < 0 || value >= values.length ? RESULT_ERROR : values[value];
	}
}
