/*
 * Builds a GET_PURCHASE_INFORMATION request for the given notification ids with a fresh random
 * nonce. The start id lets the service stop once the request has been sent.
 */
package com.melsazo.android.apps.anybalance;

import android.os.Bundle;

/** Asks the market for the purchases behind these notifications. */
class PurchaseInfoTask extends PurchaseCallback {
	private final String[] ids;

	PurchaseInfoTask(ThanksService service, int startId, String[] ids) {
		super(service, startId);
		this.ids = ids;
	}

	Bundle request() {
		Bundle request = request("GET_PURCHASE_INFORMATION", service);
		request.putLong("NONCE", nonce());
		request.putStringArray("NOTIFY_IDS", ids);
		return request;
	}
}
