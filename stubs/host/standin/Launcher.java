/*
 * The start: stands in for the device's launcher. Starts the stand-in servers, hands the app the
 * stand-ins a device would have (SMS store, market billing, the binding of its own updater
 * service), launches each launcher activity of the manifest in Robolectric and prints what each
 * screen shows. Run by README's start command (-Dtest=Launcher); surefire's default run skips it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melsazo.android.apps.anybalance.RepositoryUpdaterService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		HttpServer servers = StandInServers.start(new File("stubs/repository"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Robolectric.setupContentProvider(SmsStoreStandIn.class, "sms");
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn());
			RepositoryUpdaterService updater = Robolectric.buildService(RepositoryUpdaterService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RepositoryUpdaterService.class),
					updater.onBind(null));
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
				Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
				Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
						.setup().get();
				System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
				print(activity.getWindow().getDecorView(), "  ");
			}
		} finally {
			servers.stop(0);
		}
	}

	/** The texts, hints and list rows that a screen shows. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
			if (!shown.isEmpty())
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			System.out.println(indent + "list of " + list.getCount());
			for (int i = 0; i < list.getCount(); i++)
				System.out.println(indent + "  - " + list.getItemAtPosition(i));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
