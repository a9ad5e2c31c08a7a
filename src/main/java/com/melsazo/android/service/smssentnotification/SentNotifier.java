/*
 * Turns any change under the SMS provider into one broadcast per subscriber action, but only when
 * the newest sent message's date has moved past the last one seen. The constructor records that
 * date before registering, so messages sent earlier never fire; stop unregisters.
 */
package com.melsazo.android.service.smssentnotification;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;

/** Watches the SMS store; for each newly sent message, broadcasts every subscriber's action. */
public class SentNotifier extends ContentObserver {
	private static final Uri SMS = Uri.parse("content://sms");
	private static final Uri SENT = Uri.parse("content://sms/sent");
	private final SmsSentNotificationService service;
	private long lastSeen;

	public SentNotifier(SmsSentNotificationService service) {
		// Change callbacks are posted to the main looper's thread.
		super(new Handler(Looper.getMainLooper()));
		this.service = service;
		lastSeen = newestSent();
		service.getContentResolver().registerContentObserver(SMS, true, this);
	}

	/** The date of the newest sent message, 0 when there is none. */
	private long newestSent() {
		Cursor c = service.getContentResolver().query(SENT, new String[] { "date" }, null, null, "date DESC");
		if (c == null)
			return 0;
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		long newest = newestSent();
		// A tie counts as nothing new: with lastSeen 1500, a change that leaves the newest sent
		// date at 1500 sends nothing, while 1600 broadcasts and becomes lastSeen.
		if (newest <= lastSeen)
			return;
		lastSeen = newest;
		for (Iterator<String> actions = service.subscribers.keys(); actions.hasNext();)
			service.sendBroadcast(new Intent(actions.next()));
	}

	public void stop() {
		service.getContentResolver().unregisterContentObserver(this);
	}
}
