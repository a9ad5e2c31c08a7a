/*
 * Handles in-app billing intents by their action. It confirms notifications, fetches purchase
 * information, verifies signed purchase-state data and processes it on a separate thread, and
 * passes response codes to the callbacks stored by request id. Start ids are queued and later
 * released oldest first through stopSelf. The billing binder, the pending purchase callbacks and
 * the callback map are static, so every instance shares them. When the billing service connects,
 * queued callbacks that are ready run in order.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ThanksService extends Service implements ServiceConnection {
    static IMarketBillingService billingService;
    static LinkedList pendingPurchases = new LinkedList();
    static HashMap callbacksByRequestId = new HashMap();
    /**
     * FIFO of start ids. Each call to stopped() must come after a matching queued(), or poll
     * returns null and the unboxing throws.
     */
    private BlockingQueue to_be_stopped = new LinkedBlockingQueue();

    final void queued(int startId) {
	to_be_stopped.offer(Integer.valueOf(startId));
    }

    final void stopped() {
	stopSelf(((Integer) to_be_stopped.poll()).intValue());
    }

    public final void attachContext(Context context) {
	attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
	// With no intent there is nothing to handle, so the start id is queued and released at once.
	if (intent == null) {
	    queued(startId);
	    stopped();
	    return;
	}
	String action = intent.getAction();
	if ("com.melsazo.android.apps.anybalance.CONFIRM_NOTIFICATION"
		.equals(action))
	    confirmNotifications(startId,
		    intent.getStringArrayExtra("notification_id"));
	else if ("com.melsazo.android.apps.anybalance.GET_PURCHASE_INFORMATION"
		.equals(action)) {
	    // Wraps the single notification id in a one-element array.
	    String[] notificationIds = new String[1];
	    notificationIds[0] = intent.getStringExtra("notification_id");
	    new PurchaseInfoTask(this, startId, notificationIds).execute();
	} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED"
		.equals(action)) {
	    // verify the signature of the payload.
	    String inappSignedData = intent.getStringExtra("inapp_signed_data");
	    String inappSignature = intent.getStringExtra("inapp_signature");
	    final ArrayList purchases = SignatureVerifier.verifySignature(
		    inappSignedData, inappSignature);
	    // When signature verification yields null, no purchases are processed.
	    if (purchases == null)
		return;

	    // Decoding and confirmation run on their own thread, not on the thread that calls onStart.
	    Thread decodeAndSendConfirmationThread = new Thread(
		    new PurchaseStateTask(this, purchases, startId));
	    decodeAndSendConfirmationThread.start();
	} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
	    queued(startId);
	    long requestId = intent.getLongExtra("request_id", -1);
	    // If an intent has no response_code, the value used is RESULT_ERROR's ordinal.
	    ResponseCode responseCode = ResponseCode.fromValue(intent
			    .getIntExtra("response_code",
					    ResponseCode.RESULT_ERROR.ordinal()));
	    // The primitive requestId is autoboxed to a Long key. The entry is removed whether or not
	    // a callback was found, so each request id gets at most one response.
	    PurchaseCallback callback = (PurchaseCallback) callbacksByRequestId.get(requestId);
	    if (callback != null)
		callback.onResponse(responseCode);
	    callbacksByRequestId.remove(Long.valueOf(requestId));
	    stopped();
	}
    }

    // Binds to the Market billing service.

    final boolean bindBillingService() {
	boolean success = false;
	try {
	    Intent bindIntent = new Intent(
		    "com.android.vending.billing.MarketBillingService.BIND");
	    bindIntent.setPackage("com.android.vending");
	    // BIND_AUTO_CREATE creates the billing service if needed. A false result is logged and
	    // reported as failure.
	    if (bindService(bindIntent, this, Context.BIND_AUTO_CREATE)) {
		success = true;
	    } else {
		Log.e("AnyBalance:ThanksService", "Could not bind to service.");
	    }
	} catch (SecurityException e) {
	    // A SecurityException is logged, and the method returns false.
	    Log.e("AnyBalance:ThanksService", "ThanksSecurity exception: " + e);
	}

	return success;
    }

    @Deprecated
    public final boolean checkBillingSupported() {
	boolean supported = new CheckSupportTask(this).execute();
	return supported;
    }

    public final boolean requestPurchase(String productId) {
	return new CheckSupportTask(this, productId).execute();
    }

    public final boolean sendPurchaseRequest(String productId,
	    String itemType, String developerPayload) {
	RequestPurchaseTask task = new RequestPurchaseTask(
		this, productId, itemType, developerPayload);
	return task.execute();
    }

    public final boolean restoreTransactions() {
	RestoreTask task = new RestoreTask(this);
	return task.execute();
    }

    final boolean confirmNotifications(int startId,
	    String[] notificationIds) {
	ConfirmNotificationTask task = new ConfirmNotificationTask(
		this, startId, notificationIds);
	return task.execute();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
	billingService = IMarketBillingService.Stub.asInterface(service);
	// Run any pending requests that are ready, rebind otherwise
	for (;;) {
	    PurchaseCallback callback = (PurchaseCallback) pendingPurchases.peek();
	    if (callback == null) {
		return;
	    }
	    if (!callback.isReady()) {
		break;
	    }
	    pendingPurchases.remove();
	    callback.run();
	}
	bindBillingService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
	Log.w("AnyBalance:ThanksService", "Billing service disconnected");
	// Clearing the static binder marks billing as unavailable to every instance.
	billingService = null;
    }

    public final void unbindBillingService() {
	try {
	    // Unbinding when not bound throws IllegalArgumentException, which is ignored, so repeated
	    // calls are harmless.
	    unbindService(this);
	} catch (IllegalArgumentException e) {
	    // Not bound
	}
    }
}
