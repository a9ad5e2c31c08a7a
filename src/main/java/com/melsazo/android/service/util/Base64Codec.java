/*
 * Decodes Base64 text to bytes with the platform's default flags.
 */
package com.melsazo.android.service.util;

import android.util.Base64;

public class Base64Codec {
	public static byte[] decode(String encoded) {
		return Base64.decode(encoded, Base64.DEFAULT);
	}
}
