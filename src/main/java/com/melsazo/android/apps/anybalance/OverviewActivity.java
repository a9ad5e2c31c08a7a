/*
 * Builds the text for a TextScreenActivity: the account named by the intent's id, its provider,
 * and then one line per available counter with its latest formatted value.
 */
package com.melsazo.android.apps.anybalance;

import org.json.JSONObject;

import com.melsazo.android.apps.anybalance.Tariff.Counter;

/** The account, its provider and the latest value of each available counter. */
public class OverviewActivity extends TextScreenActivity {
	@Override
	CharSequence buildText() throws Exception {
		Account account = new Account(accountId());
		StringBuilder text = new StringBuilder(account.name).append('\n').append(account.getProvider().name).append('\n');
		JSONObject values = account.getLatestCounters();
		for (Counter counter : account.getAvailableCounters()) {
			text.append('\n').append(counter.name).append(": ");
			// A counter without a stored value, or an account without values, still gets its name
			// and colon with nothing after them.
			if (values != null && !values.isNull(counter.key))
				text.append(counter.formatValue(values.optString(counter.key), null, null, false));
		}
		return text;
	}
}
