/*
 * Static helpers shared across the app: reading a stream fully as bytes or text, formatting a
 * time, locating the export directory and reading the package's version name.
 */
package com.melsazo.android.apps.anybalance;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class AppUtils {
	/** Reads the whole stream as text; a null charset means UTF-8. */
	public static String readStream(InputStream is, String charset) throws IOException {
		// The stream is read to its end but not closed; the caller closes it.
		return new String(readBytes(is), charset == null ? "UTF-8" : charset);
	}

	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop; the buffer only limits
		// how much is copied per pass.
		for (int n; (n = is.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** style as java.text.DateFormat's (1 = LONG). */
	public static String formatTime(long millis, boolean withDate, boolean withTime, int style) {
		// When withDate and withTime are both false, the result is still a time-only format, the
		// same as withTime alone.
		DateFormat format = withDate && withTime ? DateFormat.getDateTimeInstance(style, style)
				: withDate ? DateFormat.getDateInstance(style) : DateFormat.getTimeInstance(style);
		return format.format(new Date(millis));
	}

	public static File getExportDir() {
		return new File(Environment.getExternalStorageDirectory(), "AnyBalance/export");
	}

	public static class VersionInfo {
		public static String getVersionName(Context context) {
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// A failed lookup gives "?" instead of an exception.
				return "?";
			}
		}
	}
}
