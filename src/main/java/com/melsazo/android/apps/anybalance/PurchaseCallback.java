/*
 * Base of every billing request: subclasses supply the request bundle and may react to the
 * immediate reply in onSent or to a later code in onResponse. execute sends at once when
 * ThanksService.billingService is bound; otherwise it asks the service to bind and parks the task
 * in pendingPurchases. A non-negative start id is reported to the service as queued on
 * construction and as stopped after run, whatever the outcome.
 */
package com.melsazo.android.apps.anybalance;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

/** One billing request to the market; a task with a start id ends it once sent. */
abstract class PurchaseCallback {
	final ThanksService service;
	private final int startId;

	PurchaseCallback(ThanksService service, int startId) {
		this.service = service;
		this.startId = startId;
		if (startId >= 0)
			service.queued(startId);
	}

	/** The request's method and its own parameters. */
	abstract Bundle request();

	static Bundle request(String method, ThanksService service) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	static long nonce() {
		return new SecureRandom().nextLong();
	}

	boolean isReady() {
		return ThanksService.billingService != null;
	}

	void run() {
		try {
			Bundle response = ThanksService.billingService.sendBillingRequest(request());
			long requestId = response.getLong("REQUEST_ID", -1);
			// A request that got an id is kept in callbacksByRequestId, so a later response can be
			// routed back to this task.
			if (requestId >= 0)
				ThanksService.callbacksByRequestId.put(requestId, this);
			onSent(response);
		} catch (RemoteException e) {
			Log.w("AnyBalance:ThanksService", "Billing request failed", e);
			// A remote failure drops the binding, so isReady turns false and the next execute
			// binds again.
			ThanksService.billingService = null;
		} finally {
			if (startId >= 0)
				service.stopped();
		}
	}

	/** The market's immediate answer. */
	void onSent(Bundle response) {
	}

	/** The market's later answer, through a RESPONSE_CODE intent. */
	void onResponse(ResponseCode code) {
		Log.i("AnyBalance:ThanksService", getClass().getSimpleName() + ": " + code);
	}

	/** Runs at once when bound, else waits for the binding; false when it can't bind. */
	boolean execute() {
		if (isReady()) {
			run();
			return true;
		}
		if (!service.bindBillingService())
			return false;
		ThanksService.pendingPurchases.add(this);
		return true;
	}
}
