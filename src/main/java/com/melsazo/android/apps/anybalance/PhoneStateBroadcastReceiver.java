/*
 * Reacts to a broadcast by reading its phone-state extra and, when the conditions hold, updating
 * every account.
 */
package com.melsazo.android.apps.anybalance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/** Updates every account once a call has ended, or on a broadcast without a phone state (an SMS sent). */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Ringing and off-hook states are ignored, so an update waits until the line is idle after
		// a call.
		if (state == null || TelephonyManager.EXTRA_STATE_IDLE.equals(state))
			AccountUpdater.updateAll(context);
	}
}
