/*
 * Stand-in for the com.lamerman file dialog library (not served by Maven Central): lists a
 * folder's subfolders and the files with the FORMAT_FILTER extensions; a tap on a folder enters
 * it, a tap on a file returns RESULT_OK with its RESULT_PATH.
 */
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog extends ListActivity {
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only START_PATH and FORMAT_FILTER are read here; the library's other extras, such as
		// SELECTION_MODE, have no effect.
		String start = getIntent().getStringExtra("START_PATH");
		show(new File(start == null ? "/" : start));
	}

	private void show(File folder) {
		setTitle(folder.getAbsolutePath());
		String[] formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
		files.clear();
		List<String> names = new ArrayList<String>();
		if (folder.getParentFile() != null) {
			files.add(folder.getParentFile());
			names.add("../");
		}
		File[] children = folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				String ext = child.getName().substring(child.getName().lastIndexOf('.') + 1);
				if (child.isDirectory() || formats == null || Arrays.asList(formats).contains(ext)) {
					files.add(child);
					names.add(child.getName() + (child.isDirectory() ? "/" : ""));
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files.get(position);
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
			finish();
		}
	}
}
