package com.melsazo.android.apps.anybalance;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ContentDecoder {
	/** The body as text in the charset (UTF-8 when null), or as base64 when it is no text. */
	static String readToString(InputStream is, String charset, boolean isText) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			if (!isText)
				return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			return out.toString(charset == null ? "UTF-8" : charset);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
