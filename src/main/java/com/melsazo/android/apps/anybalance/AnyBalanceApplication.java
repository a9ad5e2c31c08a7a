/*
 * Keeps the single Application instance in a static field so code without a Context can reach
 * resources and the content resolver. It also subscribes to sent-SMS notifications at start.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melsazo.android.service.smssentnotification.SmsSentNotificationService;

public class AnyBalanceApplication extends Application {
	/** Read by AnyBalanceAPI to log the HTTP traffic; nothing turns it on. */
	public static boolean verboseLogging = false;
	private static AnyBalanceApplication instance;

	public static AnyBalanceApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance and getContext return null until this assignment runs.
		instance = this;
		// OutgoingSmsBroadcastReceiver gets this action once an SMS has been sent
		startService(new Intent("com.melsazo.android.service.smssentnotification.SUBSCRIBE_SMS_SENT_NOTIFICATION",
				Uri.parse("com.melsazo.android.apps.anybalance.SMS_SENT"), this, SmsSentNotificationService.class));
	}
}
