/*
 * Runs on the captcha screen's UI thread at each tick. It reads the flag under the lock and
 * finishes the screen outside the lock.
 */
package com.melsazo.android.apps.anybalance;

/** Closes the captcha screen, as a cancel, once no script waits for the code any more. */
class CaptchaUpdateRunnable implements Runnable {
	private final CaptchaActivity activity;

	CaptchaUpdateRunnable(CaptchaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		boolean waiting;
		CaptchaResult.lock.lock();
		try {
			waiting = CaptchaResult.waiting;
		} finally {
			CaptchaResult.lock.unlock();
		}
		// The isFinishing check avoids a second finish once the screen is already closing, for
		// example after a code was submitted.
		if (!waiting && !activity.isFinishing()) {
			activity.setResult(CaptchaActivity.RESULT_CANCELED);
			activity.finish();
		}
	}
}
