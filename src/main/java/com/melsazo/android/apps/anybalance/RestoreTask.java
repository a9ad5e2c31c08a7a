/*
 * Builds a RESTORE_TRANSACTIONS request with a fresh nonce; with a start id of -1 it is not tied
 * to any service start.
 */
package com.melsazo.android.apps.anybalance;

import android.os.Bundle;

/** Asks the market to send again the purchases made earlier. */
class RestoreTask extends PurchaseCallback {
	RestoreTask(ThanksService service) {
		super(service, -1);
	}

	Bundle request() {
		Bundle request = request("RESTORE_TRANSACTIONS", service);
		request.putLong("NONCE", nonce());
		return request;
	}
}
