/*
 * Lists every account by name. A tap binds the widget being configured to that account in
 * widgetAccounts, draws the widget at once and returns its id as a successful result.
 */
package com.melsazo.android.apps.anybalance;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/** Picks the account a new widget shows. */
public class AnyBalanceAppWidgetConfigure extends ListActivity {
	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so leaving with back before any tap reports a cancel for the widget.
		setResult(RESULT_CANCELED);
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Cursor c = getContentResolver().query(AccountsContent.CONTENT_URI, null, null, null, "name");
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The key is the widget id as text. The value is the tapped row's id, which
		// SimpleCursorAdapter takes from the cursor's _id column.
		AnyBalanceAppWidgetProvider.widgetAccounts(this).edit().putLong(Integer.toString(widgetId), id).commit();
		AnyBalanceAppWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}
}
