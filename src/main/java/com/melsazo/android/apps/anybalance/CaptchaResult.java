/*
 * Static meeting point between one waiting script thread and the captcha screen.
 * AccountUpdater.retrieveCode sets waiting and awaits ready while holding lock, and
 * CaptchaUpdateRunnable reads waiting under the same lock.
 */
package com.melsazo.android.apps.anybalance;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** Hands the code typed in CaptchaActivity to the script thread that waits for it. */
public class CaptchaResult {
	public static final ReentrantLock lock = new ReentrantLock();
	public static final Condition ready = lock.newCondition();
	/** The typed code; null when the prompt was cancelled. */
	public static String value;
	/** Whether a script thread still waits for the code; guarded by lock. */
	public static boolean waiting;
}
