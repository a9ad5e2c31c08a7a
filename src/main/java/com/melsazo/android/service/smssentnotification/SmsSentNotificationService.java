/*
 * Counts SMS-sent subscriptions per name taken from each start intent's data string, and keeps the
 * SentNotifier alive while any remain. The counts live in a JSONObject saved to shared preferences
 * after every change, so a sticky restart can rebuild them. Each start command and each restored
 * subscription occupies one slot in a FIFO queue; finishCommand pops the oldest slot, calls
 * stopSelf for real ids, and stops the notifier when it takes the last slot. restoreState must run
 * first in onStartCommand because it creates that queue.
 */
package com.melsazo.android.service.smssentnotification;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsSentNotificationService extends Service {
	SentNotifier notifier;
	/**
	 * One entry per unfinished start command; zeros stand in for subscriptions restored after a
	 * kill, which have no start id.
	 */
	LinkedList<Integer> pendingStartIds = null;
	JSONObject subscribers = null;

	void addSubscriber(String randomActionName, int startId) {
		try {
			// optInt gives 0 for an absent name, so the first subscribe stores 1; no finishCommand
			// here, so this start id stays queued until an unsubscribe.
			subscribers.put(randomActionName, subscribers.optInt(randomActionName)+1);
			getSharedPreferences("smssentnotification", Activity.MODE_PRIVATE).edit().putString("SmsSentNotification", subscribers.toString()).commit();
		} catch (JSONException e) {
			Log.e("SmsSentNotification", Log.getStackTraceString(e));
			//Ну не судьба
			throw new RuntimeException(e);
		}
	}

	void removeSubscriber(String randomActionName, int startId) {
		try {
			// Stays -1 for an unknown name, and then only this command's own slot is finished.
			int newCount = -1;
			if(subscribers.has(randomActionName)) {
				newCount = subscribers.getInt(randomActionName) - 1;
				if(newCount <= 0)
					subscribers.remove(randomActionName);
				else
					subscribers.put(randomActionName, newCount);
				getSharedPreferences("smssentnotification", Activity.MODE_PRIVATE).edit().putString("SmsSentNotification", subscribers.toString()).commit();
			}

			//Поскольку добавили, то надо будет два раза удалять
			finishCommand();
			if(newCount >= 0) {
				finishCommand();
			}
		} catch (JSONException e) {
			Log.e("SmsSentNotification", Log.getStackTraceString(e));
			//Ну не судьба
			throw new RuntimeException(e);
		}
	}

	private void restoreState(int startId, boolean wasKilled) {
		if(subscribers == null) {
			//Этот блок будет выполнен лишь один раз, при первом запуске 
			String sub = wasKilled ? getSharedPreferences("smssentnotification", Activity.MODE_PRIVATE).getString("SmsSentNotification", null) : null;
			try {
				if(!TextUtils.isEmpty(sub)) {
					subscribers = new JSONObject(sub);
				}
			} catch (JSONException e) {
				Log.e("SmsSentNotification", Log.getStackTraceString(e));
			} finally {
				// In finally, so unparsable or empty saved data also ends as an empty object.
				if(subscribers == null) {
					subscribers = new JSONObject();
					getSharedPreferences("smssentnotification", Activity.MODE_PRIVATE).edit().remove("SmsSentNotification").commit();
				}
			}

			// Example: {"a":2,"b":1} sums to 3 zero placeholders.
			int subscribersCount = 0;
			Iterator<String> it = subscribers.keys();
			while(it.hasNext()) {
				String key = it.next(); 
				subscribersCount += subscribers.optInt(key);
			}

			pendingStartIds = new LinkedList<Integer>();
			for(int i=0; i<subscribersCount; i++) {
				pendingStartIds.addLast(0);
			}

			if(notifier==null && subscribersCount > 0) {
				notifier = new SentNotifier(this);
			}
		}

		// The current command's id goes behind any restored placeholders.
		pendingStartIds.addLast(startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("SmsSentNotification", "Service created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		restoreState(startId, intent==null);

		// With nothing restored the queue is just this id, so finishing stops the service.
		if(intent == null) {
			Log.v("SmsSentNotification", "Service seems to be restarted");
			//Если сервис случайно убился, резко завершаем его работу
			finishCommand();
		} else {
			String data = intent.getDataString();
			Log.v("SmsSentNotification", "Service received command: " + intent.getAction() + " with data: " + data);
			// With no data there is no subscription name to record.
			if(data == null)
				finishCommand();
			else {
				//Ну что-то если записывать данные то здесь. А то завершать будет дороно. Сначала сохраним, потом уже и все остальное начнем делать. А то опять упадем и забудем.
				if(intent.getAction().equals("com.melsazo.android.service.smssentnotification.SUBSCRIBE_SMS_SENT_NOTIFICATION")) {
					Log.v("SmsSentNotification", "Adding subscriber");
					addSubscriber(data, startId);
					if(notifier == null) {
						notifier = new SentNotifier(this);
					}
				} else if(intent.getAction().equals("com.melsazo.android.service.smssentnotification.UNSUBSCRIBE_SMS_SENT_NOTIFICATION")) {
					Log.v("SmsSentNotification", "Removing subscriber");
					removeSubscriber(data, startId);
				} else {
					Log.v("SmsSentNotification", "Unknown action: " + intent.getAction());
					finishCommand();
				}
			}
		}

		if(pendingStartIds != null)
			Log.v("SmsSentNotification", Integer.toString(pendingStartIds.size()));
		// START_STICKY lets the system restart the service with a null intent, the case
		// restoreState treats as a kill.
		return START_STICKY;
	}

	private void finishCommand() {
		//Последний
		boolean bLast = pendingStartIds.size() == 1;
		if(bLast && notifier != null) {
			notifier.stop();
			notifier = null;
		}
		int startId = pendingStartIds.removeFirst();
		// Zero placeholders have no start id to stop.
		if(startId != 0)
			stopSelf(startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("SmsSentNotification", "Service destroyed");
	}

	public void JloLLIaPa() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
