/*
 * Tests ThanksService against a billing binder that records each request Bundle and is bound for
 * the market's BIND intent. Each test drives the service through its methods or onStartCommand,
 * idles the main looper, and then checks the BILLING_REQUEST names received and the static
 * callback table. ThanksService keeps billingService, pendingPurchases and callbacksByRequestId in
 * static fields, so bindMarket clears them before each test.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MarketBillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class ThanksServiceTest {
	private final MarketBillingStandIn market = new MarketBillingStandIn();
	private ThanksService service;

	@Before
	public void bindMarket() {
		ThanksService.billingService = null;
		ThanksService.pendingPurchases.clear();
		ThanksService.callbacksByRequestId.clear();
		Application app = RuntimeEnvironment.getApplication();
		// The action and package must match the service's bind intent, or the shadow does not hand
		// back this binder.
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		service = Robolectric.buildService(ThanksService.class).create().get();
	}

	private void start(Intent intent, int startId) {
		service.onStartCommand(intent, 0, startId);
		// Idling runs what the service posted to the main looper before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> methods() {
		List<String> methods = new ArrayList<String>();
		for (Bundle request : market.requests)
			methods.add(request.getString("BILLING_REQUEST"));
		return methods;
	}

	@Test
	public void purchaseAsksForSupportAndGetsNothing() {
		// Without billingSupported set, only the support check goes out and no callback is left
		// waiting.
		assertTrue(service.requestPurchase("thanks"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[CHECK_BILLING_SUPPORTED]", methods().toString());
		assertTrue(ThanksService.callbacksByRequestId.isEmpty());
	}

	@Test
	public void responseCodeReachesTheWaitingCallbackOnce() {
		market.billingSupported = true;
		service.restoreTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ThanksService.callbacksByRequestId.size());
		// request_id 1 must be the id the callback above waits under; the first delivery removes
		// it.
		Intent response = new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 1L).putExtra("response_code", 0);
		start(response, 3);
		assertTrue(ThanksService.callbacksByRequestId.isEmpty());
		// Delivered a second time with nothing waiting, the response must pass without an
		// exception.
		start(response, 4);
	}

	@Test
	public void purchaseStateChangesAreIgnoredAndConfirmationsSent() {
		start(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "{\"orders\":[{\"notificationId\":\"n9\",\"purchaseState\":0}]}")
				.putExtra("inapp_signature", "c2lnbmVk"), 1);
		// The signed purchase data sends nothing to the market.
		assertTrue(market.requests.isEmpty());
		start(new Intent("com.melsazo.android.apps.anybalance.CONFIRM_NOTIFICATION")
				.putExtra("notification_id", new String[] {"n1", "n2"}), 2);
		// The ids from the CONFIRM_NOTIFICATION intent go out unchanged as NOTIFY_IDS in one
		// CONFIRM_NOTIFICATIONS request.
		assertEquals("[CONFIRM_NOTIFICATIONS]", methods().toString());
		assertArrayEquals(new String[] {"n1", "n2"}, market.requests.get(0).getStringArray("NOTIFY_IDS"));
	}
}
