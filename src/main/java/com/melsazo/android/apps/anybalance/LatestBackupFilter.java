/*
 * Finds the newest regular .abb file as a side effect of filtering. Every candidate is compared
 * with params[0], which must start as null or a File, and the newest is left there. Because accept
 * always returns false, the filtered list itself is empty.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;

import java.io.File;
import java.io.FileFilter;

/** Keeps the newest .abb file it is shown in params[0]; accepts nothing. */
public class LatestBackupFilter implements FileFilter {
	private final Object[] params;

	public LatestBackupFilter(Activity activity, Object[] params) {
		this.params = params;
	}

	public boolean accept(File file) {
		File latest = (File) params[0];
		if (file.isFile() && file.getName().endsWith(".abb") && (latest == null || file.lastModified() > latest.lastModified()))
			params[0] = file;
		return false;
	}
}
