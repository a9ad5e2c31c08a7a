/*
 * Reads a whole response body into one string: text through the given charset, and anything else
 * as unwrapped base64 so binary data survives.
 */
package com.melsazo.android.apps.anybalance;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;

class ContentDecoder {
	/** The body as text in the charset (UTF-8 when null), or as base64 when it is no text. */
	static String readToString(InputStream is, String charset, boolean isText) {
		try {
			if (!isText)
				return Base64.encodeToString(AppUtils.readBytes(is), Base64.NO_WRAP);
			return AppUtils.readStream(is, charset);
		} catch (IOException e) {
			// An IOException is rethrown unchecked, so callers see a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
