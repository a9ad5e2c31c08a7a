/*
 * Builds a REQUEST_PURCHASE request for a product and item type, adding the developer payload only
 * when one is given. On the immediate reply it fires the returned PURCHASE_INTENT from the service
 * context, which opens the market's purchase screen.
 */
package com.melsazo.android.apps.anybalance;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

/** Asks the market to buy a product, and starts the purchase screen it hands back. */
class RequestPurchaseTask extends PurchaseCallback {
	private final String productId;
	private final String itemType;
	private final String developerPayload;

	RequestPurchaseTask(ThanksService service, String productId, String itemType, String developerPayload) {
		super(service, -1);
		this.productId = productId;
		this.itemType = itemType;
		this.developerPayload = developerPayload;
	}

	Bundle request() {
		Bundle request = request("REQUEST_PURCHASE", service);
		request.putString("ITEM_ID", productId);
		request.putString("ITEM_TYPE", itemType);
		if (developerPayload != null)
			request.putString("DEVELOPER_PAYLOAD", developerPayload);
		return request;
	}

	@Override
	void onSent(Bundle response) {
		PendingIntent purchase = response.getParcelable("PURCHASE_INTENT");
		// A reply without an intent shows nothing. A cancelled pending intent is reported as a
		// user cancellation, which the base class only logs.
		if (purchase != null)
			try {
				purchase.send(service, 0, new Intent());
			} catch (PendingIntent.CanceledException e) {
				onResponse(ResponseCode.RESULT_USER_CANCELED);
			}
	}
}
