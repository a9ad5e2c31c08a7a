/*
 * Holds the restore list's entries, both fixed backup items and account items, and reads back
 * which of them the user checked.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;
import android.app.ListActivity;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/** The restore list's entries, in multiple-choice rows. */
public class BackupListAdapter extends ArrayAdapter<Object> {
	private final Activity activity;

	public BackupListAdapter(Activity activity) {
		super(activity, android.R.layout.simple_list_item_multiple_choice);
		this.activity = activity;
	}

	/** The entries checked in the activity's list. */
	public List<Object> getCheckedItems() {
		// The activity must be a ListActivity whose list is in multiple-choice mode; otherwise
		// getCheckedItemPositions returns null.
		SparseBooleanArray checked = ((ListActivity) activity).getListView().getCheckedItemPositions();
		List<Object> items = new ArrayList<Object>();
		// Only positions below getCount are read, so checks left at positions beyond the current
		// items are ignored.
		for (int i = 0; i < getCount(); i++)
			if (checked.get(i))
				items.add(getItem(i));
		return items;
	}
}
