/*
 * Checks Account loading from test rows, the filtering of stored counter states against a tariff,
 * and locale-dependent formatting of counter values. keys renders each counter as fullKey@level so
 * nesting shows in one string.
 */
package com.melsazo.android.apps.anybalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.melsazo.android.apps.anybalance.Tariff.Counter;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static List<String> keys(List<Counter> counters) {
		List<String> keys = new ArrayList<String>();
		for (Counter c : counters)
			keys.add(c.fullKey + "@" + c.getLevel());
		return keys;
	}

	@Test
	public void loadsAccountWithTariffAndProvider() throws Exception {
		long providerId = TestData.provider("mobile", TestData.COUNTERS, "");
		long id = TestData.account("My phone", providerId, "{\"login\":\"me\",\"counters\":{\"balance\":-1}}");
		Account account = new Account(id);
		assertEquals("My phone", account.name);
		assertEquals("me", account.getSettings().getString("login"));
		assertEquals("mobile", account.getProvider().textId);
		assertEquals("[login, url]", account.getProvider().getSettingKeys().toString());
		assertNull(account.getProvider().getIconPath(false));
		assertEquals(providerId, account.getTariff().id);
		// traffic.left sits one level under traffic; balance, marked -1 in the account's counters,
		// still belongs to the tariff but is dropped from the available list below.
		assertEquals("[balance@0, traffic@0, traffic.left@1]", keys(account.getTariff().getCounters()).toString());
		assertEquals("[traffic@0, traffic.left@1]", keys(account.getAvailableCounters()).toString());
	}

	@Test(expected = AccountLoadException.class)
	public void missingAccountThrows() throws Exception {
		new Account(42);
	}

	@Test
	public void counterStatesHoldOnlyTheTariffsCounters() throws Exception {
		Tariff tariff = new Tariff(1, "t", TestData.COUNTERS);
		// gone is not a counter of the tariff, so only two of the three entries survive.
		JSONObject data = new JSONObject("{\"counters\":{\"traffic.left\":1,\"balance\":0,\"gone\":-1}}");
		JSONObject states = Account.getCounterStates(tariff, data);
		assertEquals(2, states.length());
		assertEquals(1, states.getInt("traffic.left"));
		// Data with no counters object yields an empty result.
		assertEquals(0, Account.getCounterStates(tariff, new JSONObject()).length());
	}

	@Test
	public void formatValueRules() {
		Tariff tariff = new Tariff(1, "t", TestData.COUNTERS);
		Counter balance = tariff.getCounterMap().get("balance");
		Counter left = tariff.getCounterMap().get("traffic.left");
		// The default locale is global, so finally restores it even when an assertion fails,
		// keeping other tests unaffected.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			// With no prefix or suffix a space and r are appended, the separator follows the
			// locale and the trailing zero goes: 12.50 becomes 12,5.
			assertEquals("12,5 r", balance.formatValue("12.50", null, null, false));
			assertEquals("<12,5>", balance.formatValue("12.5", "<", ">", false));
			assertEquals("&lt;12,5&gt;", balance.formatValue("12.5", "<", ">", true));
			Locale.setDefault(Locale.US);
			assertEquals("-3 r", balance.formatValue("-3", null, null, false));
			// Text that is not a number passes through with the unit.
			assertEquals("n/a r", balance.formatValue("n/a", null, null, false));
			// traffic.left keeps its text as given, trailing zero included; the null prefix gives
			// ~ and the empty suffix adds nothing.
			assertEquals("~1.50", left.formatValue("1.50", null, "", false));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
