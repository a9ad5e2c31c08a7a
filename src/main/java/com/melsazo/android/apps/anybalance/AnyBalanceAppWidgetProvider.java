/*
 * Keeps home-screen widgets in step with the accounts they are bound to. Each binding lives in a
 * private preferences file, mapping the widget id as a string to an account id. The configure
 * activity writes a binding, onDeleted removes it and updateWidget reads it. updateWidgets redraws
 * the widgets of all the size classes and is what AccountUpdater calls after each stored result;
 * onUpdate handles the ids the system passes in.
 */
package com.melsazo.android.apps.anybalance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.List;

import org.json.JSONObject;

import com.melsazo.android.apps.anybalance.Tariff.Counter;

/** Draws each widget with its account's name, first available counter and time of the last request. */
public class AnyBalanceAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Widget ids are gathered per provider class, so updateWidgets never redraws a widget whose
	 * class is not listed here.
	 */
	private static final Class<?>[] SIZES = { AnyBalanceAppWidgetProvider_1x2.class, AnyBalanceAppWidgetProvider_2x1.class,
			AnyBalanceAppWidgetProvider_2x2.class, AnyBalanceAppWidgetProvider_3x1.class,
			AnyBalanceAppWidgetProvider_3x2.class, AnyBalanceAppWidgetProvider_4x1.class };

	/** Widget id -> account id, stored by the configure activity. */
	static SharedPreferences widgetAccounts(Context context) {
		return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds)
			updateWidget(context, appWidgetManager, widgetId);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences.Editor editor = widgetAccounts(context).edit();
		for (int widgetId : appWidgetIds)
			editor.remove(Integer.toString(widgetId));
		// commit writes synchronously before the method returns.
		editor.commit();
	}

	public static void updateWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (Class<?> size : SIZES)
			for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, size)))
				updateWidget(context, manager, widgetId);
	}

	static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
		String key = Integer.toString(widgetId);
		if (!widgetAccounts(context).contains(key))
			return; // not configured yet
		long accountId = widgetAccounts(context).getLong(key, 0);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		// Cleared up front so that a value and time from an earlier draw don't remain when there
		// is no data now.
		views.setTextViewText(R.id.widgetValue, "");
		views.setTextViewText(R.id.widgetTime, "");
		try {
			Account account = new Account(accountId);
			views.setTextViewText(R.id.widgetName, account.name);
			List<Counter> counters = account.getAvailableCounters();
			JSONObject values = account.getLatestCounters();
			// Only the first available counter is shown. With no stored result or no visible
			// counter, only the name appears.
			if (values != null && !counters.isEmpty()) {
				Counter counter = counters.get(0);
				// A null or missing value leaves the value text empty, but the request time is
				// still shown.
				if (!values.isNull(counter.key))
					views.setTextViewText(R.id.widgetValue, counter.formatValue(values.optString(counter.key), null, null, false));
				views.setTextViewText(R.id.widgetTime, AppUtils.formatTime(values.optLong("__time"), true, true, DateFormat.SHORT));
			}
			Intent intent = new Intent(context, HistoryActivity.class);
			intent.putExtra("com.melsazo.anybalance.accountid", accountId);
			// Using the widget id as the request code keeps one PendingIntent per widget, so each
			// widget opens its own account. FLAG_UPDATE_CURRENT refreshes the extra when the
			// binding changes.
			views.setOnClickPendingIntent(R.id.widgetRoot,
					PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (AccountLoadException e) {
			views.setTextViewText(R.id.widgetName, context.getString(R.string.please_remove_widget));
		}
		manager.updateAppWidget(widgetId, views);
	}
}
