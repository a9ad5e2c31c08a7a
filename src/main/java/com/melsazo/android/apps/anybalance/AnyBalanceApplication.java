package com.melsazo.android.apps.anybalance;

import android.app.Application;
import android.content.Context;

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
		instance = this;
	}
}
