/*
 * Stand-in for the market app's billing service, for tests and the start command: it answers
 * unpaid. Billing is unavailable and no purchase is ever reported, unless a test's own call
 * sets billingSupported; even then a purchase request gets RESULT_ITEM_UNAVAILABLE.
 */
package standin;

import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every answer comes back at once with no later broadcast, and a purchase response never carries
 * the PURCHASE_INTENT that the market's service returns.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
	/** Response codes, in the market's order. */
	static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_UNAVAILABLE = 4;
	public boolean billingSupported = false;
	/** Every request received, in order. */
	public final List<Bundle> requests = new CopyOnWriteArrayList<Bundle>();
	private long nextRequestId = 1;

	public Bundle sendBillingRequest(Bundle request) {
		requests.add(request);
		Bundle response = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
			return response;
		}
		response.putInt("RESPONSE_CODE", !billingSupported ? RESULT_BILLING_UNAVAILABLE
				: "REQUEST_PURCHASE".equals(method) ? RESULT_ITEM_UNAVAILABLE : RESULT_OK);
		response.putLong("REQUEST_ID", nextRequestId++);
		return response;
	}
}
