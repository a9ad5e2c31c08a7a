/*
 * Parses a Content-Type value once, in the constructor, into a lowercased main type and an
 * optional charset; the getters then only read these fields.
 */
package com.melsazo.android.apps.anybalance;

import java.nio.charset.Charset;

/** Splits a Content-Type value such as "text/html; charset=utf-8"; throws on a malformed one. */
class ContentTypeParser {
	private final String type;
	private String charset;

	ContentTypeParser(String contentType) {
		String[] parts = contentType.split(";");
		// Example: "text/html; charset=\"utf-8\"" gives mime ["text","html"], type "text" and
		// charset utf-8. "text" alone or "/html" throws.
		String[] mime = parts[0].trim().split("/");
		if (mime.length != 2 || mime[0].isEmpty() || mime[1].isEmpty())
			throw new IllegalArgumentException("Malformed content type: " + contentType);
		type = mime[0].toLowerCase();
		for (int i = 1; i < parts.length; i++) {
			// The split limit of 2 keeps any '=' inside the value. A later charset parameter
			// overwrites an earlier one.
			String[] param = parts[i].trim().split("=", 2);
			if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
				charset = param[1].trim().replace("\"", "");
				// throws for a charset this runtime can't decode
				Charset.forName(charset);
			}
		}
	}

	String getType() {
		return type;
	}

	String getCharset() {
		return charset;
	}

	boolean isCharsetMissing() {
		return charset == null;
	}
}
