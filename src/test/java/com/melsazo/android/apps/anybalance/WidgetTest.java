/*
 * Walks one widget through its life with Robolectric's AppWidgetManager shadow. A provider, an
 * account and one counters request are inserted first. The configure activity is then run for a
 * new 2x2 widget and its first list row picked. The widget's view is read and clicked, and finally
 * the accounts are deleted and the widgets refreshed.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void configuredWidgetShowsAccountAndOpensHistory() {
		// The locale is fixed so that the expected texts do not depend on the machine that runs
		// the test.
		Locale.setDefault(Locale.US);
		Application app = RuntimeEnvironment.getApplication();
		long accountId = TestData.account("Home", TestData.provider("isp", TestData.COUNTERS, ""), "{}");
		TestData.request(accountId, 1000, "{\"balance\":\"7.25\",\"__time\":1000}");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(AnyBalanceAppWidgetProvider_2x2.class, R.layout.widget);

		Intent configure = new Intent(app, AnyBalanceAppWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Activity activity = Robolectric.buildActivity(AnyBalanceAppWidgetConfigure.class, configure).setup().get();
		// Row 0 is the only account, Home.
		shadowOf(((AnyBalanceAppWidgetConfigure) activity).getListView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		View view = widgets.getViewFor(widgetId);
		assertEquals("Home", text(view, R.id.widgetName));
		// The balance value 7.25, followed by the suffix " r" of the balance counter in COUNTERS,
		// gives "7.25 r".
		assertEquals("7.25 r", text(view, R.id.widgetValue));
		view.findViewById(R.id.widgetRoot).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(accountId, started.getLongExtra("com.melsazo.anybalance.accountid", 0));

		TestData.resolver().delete(AccountsContent.CONTENT_URI, null, null);
		// With the account gone, the name field shows please_remove_widget.
		AnyBalanceAppWidgetProvider.updateWidgets(app);
		assertEquals(app.getString(R.string.please_remove_widget), text(widgets.getViewFor(widgetId), R.id.widgetName));
	}
}
