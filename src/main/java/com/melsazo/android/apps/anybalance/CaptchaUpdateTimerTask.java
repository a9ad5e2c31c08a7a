/*
 * Timer callbacks run on the timer's own thread, so each tick posts the screen's pendingTask to
 * the UI thread instead of running it here.
 */
package com.melsazo.android.apps.anybalance;

import java.util.TimerTask;

/** Runs the captcha screen's pending task on its UI thread at each tick. */
class CaptchaUpdateTimerTask extends TimerTask {
	private final CaptchaActivity activity;

	CaptchaUpdateTimerTask(CaptchaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(activity.pendingTask);
	}
}
