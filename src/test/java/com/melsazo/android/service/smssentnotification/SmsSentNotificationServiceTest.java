package com.melsazo.android.service.smssentnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SmsStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmsSentNotificationServiceTest {
	private static final String ACTION = "com.melsazo.android.apps.anybalance.SMS_SENT";
	/**
	 * Incremented before each insert, so every SMS is dated later than the one before.
	 */
	private long now = System.currentTimeMillis();

	@Before
	public void smsStore() {
		Robolectric.setupContentProvider(SmsStoreStandIn.class, "sms");
	}

	private Intent command(String verb) {
		// SUBSCRIBE gives the action ...smssentnotification.SUBSCRIBE_SMS_SENT_NOTIFICATION, with
		// ACTION as data, aimed at the service class.
		return new Intent("com.melsazo.android.service.smssentnotification." + verb + "_SMS_SENT_NOTIFICATION",
				Uri.parse(ACTION), RuntimeEnvironment.getApplication(), SmsSentNotificationService.class);
	}

	/** Sends an SMS, and counts the broadcasts of the subscribed action so far. */
	private int sendSms() {
		ContentValues sms = new ContentValues();
		sms.put("date", ++now);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/sent"), sms);
		shadowOf(Looper.getMainLooper()).idle();
		int count = 0;
		// The count covers every broadcast recorded in the test so far. It therefore grows 1, 2
		// and then stays at 2 after unsubscribing.
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			count += ACTION.equals(broadcast.getAction()) ? 1 : 0;
		return count;
	}

	@Test
	public void subscriberGetsOneBroadcastPerSmsUntilUnsubscribed() {
		SmsSentNotificationService service = Robolectric.buildService(SmsSentNotificationService.class).create().get();
		service.onStartCommand(command("SUBSCRIBE"), 0, 1);
		assertEquals(1, sendSms());
		assertEquals(2, sendSms());
		service.onStartCommand(command("UNSUBSCRIBE"), 0, 2);
		assertNull(service.notifier);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(2, sendSms());
	}

	@Test
	public void restartAfterKillRestoresSubscribers() {
		SmsSentNotificationService killed = Robolectric.buildService(SmsSentNotificationService.class).create().get();
		killed.onStartCommand(command("SUBSCRIBE"), 0, 1);
		// Only the notifier is stopped and onDestroy never runs, so the subscription is not
		// withdrawn.
		killed.notifier.stop();
		SmsSentNotificationService restarted = Robolectric.buildService(SmsSentNotificationService.class).create().get();
		restarted.onStartCommand(null, 0, 1);
		assertEquals(1, restarted.subscribers.optInt(ACTION));
		// Exactly one broadcast arrives: only the restarted service reacts to the new SMS.
		assertEquals(1, sendSms());
	}
}
