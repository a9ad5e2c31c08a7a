/*
 * Builds a log line such as "PNG image, 2048 bytes" by matching the leading bytes against known
 * signatures, with "unknown" as the fallback.
 */
package com.melsazo.android.apps.anybalance;

/** Names an image's format from its first bytes, for the log. */
public class ImageInfo {
	public static String describe(byte[] image) {
		String format = "unknown";
		if (startsWith(image, 0x89, 'P', 'N', 'G'))
			format = "PNG";
		else if (startsWith(image, 0xFF, 0xD8, 0xFF))
			format = "JPEG";
		else if (startsWith(image, 'G', 'I', 'F', '8'))
			format = "GIF";
		else if (startsWith(image, 'B', 'M'))
			format = "BMP";
		return format + " image, " + image.length + " bytes";
	}

	private static boolean startsWith(byte[] data, int... magic) {
		// Data shorter than the signature never matches, and that includes an empty array.
		if (data.length < magic.length)
			return false;
		for (int i = 0; i < magic.length; i++)
			if ((data[i] & 0xFF) != magic[i])
				return false;
		return true;
	}
}
