/*
 * Sends a CHECK_BILLING_SUPPORTED request. When the market answers RESULT_OK and a product id was
 * given, it goes straight on to a purchase request for that product as an in-app item.
 */
package com.melsazo.android.apps.anybalance;

import android.os.Bundle;

/** Asks whether the market supports billing; with a product id, a yes goes on to buy it. */
class CheckSupportTask extends PurchaseCallback {
	private final String productId;

	CheckSupportTask(ThanksService service) {
		this(service, null);
	}

	CheckSupportTask(ThanksService service, String productId) {
		// A start id of -1 means the task never reports queued or stopped to the service.
		super(service, -1);
		this.productId = productId;
	}

	Bundle request() {
		return request("CHECK_BILLING_SUPPORTED", service);
	}

	@Override
	void onSent(Bundle response) {
		// A reply without RESPONSE_CODE counts as RESULT_ERROR, so no purchase follows.
		ResponseCode code = ResponseCode.fromValue(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal()));
		if (code == ResponseCode.RESULT_OK && productId != null)
			service.sendPurchaseRequest(productId, "inapp", null);
	}
}
