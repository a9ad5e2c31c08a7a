/*
 * Collects the notificationId of each verified purchase and confirms them all in one request
 * through the service.
 */
package com.melsazo.android.apps.anybalance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Confirms the notification ids of verified purchases. */
class PurchaseStateTask implements Runnable {
	private final ThanksService service;
	private final List<JSONObject> purchases;
	private final int startId;

	PurchaseStateTask(ThanksService service, ArrayList purchases, int startId) {
		this.service = service;
		this.purchases = purchases;
		this.startId = startId;
	}

	public void run() {
		List<String> ids = new ArrayList<String>();
		for (JSONObject purchase : purchases)
			if (purchase.has("notificationId"))
				ids.add(purchase.optString("notificationId"));
		// When there is nothing to confirm, the queued-then-stopped pair settles the start id at
		// once, the same pair a PurchaseCallback with a start id performs.
		if (ids.isEmpty()) {
			service.queued(startId);
			service.stopped();
		} else {
			service.confirmNotifications(startId, ids.toArray(new String[ids.size()]));
		}
	}
}
