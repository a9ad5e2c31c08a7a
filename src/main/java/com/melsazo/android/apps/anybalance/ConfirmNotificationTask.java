/*
 * Builds a CONFIRM_NOTIFICATIONS request that carries the handled notification ids. The start id
 * ties the task to a service start, so the service is told it stopped once the request has been
 * sent.
 */
package com.melsazo.android.apps.anybalance;

import android.os.Bundle;

/** Tells the market that these purchase notifications have been handled. */
class ConfirmNotificationTask extends PurchaseCallback {
	private final String[] ids;

	ConfirmNotificationTask(ThanksService service, int startId, String[] ids) {
		super(service, startId);
		this.ids = ids;
	}

	Bundle request() {
		Bundle request = request("CONFIRM_NOTIFICATIONS", service);
		request.putStringArray("NOTIFY_IDS", ids);
		return request;
	}
}
