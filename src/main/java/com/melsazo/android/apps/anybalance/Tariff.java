/*
 * Builds a provider's counter tree from its counters JSON. The result is a flat list, depth first
 * with each parent before its children, plus a map by dotted full key. Each definition's nested
 * counters array recurses with that definition as parent, so fullKey chains the ids, as in
 * "internet.left". Counter holds the parsed display settings and formats stored values for
 * showing.
 */
package com.melsazo.android.apps.anybalance;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The counters a provider defines, parents before their children. */
public class Tariff {
	public long id;
	public String name;
	private final List<Counter> counters = new ArrayList<Counter>();
	private final Map<String, Counter> counterMap = new LinkedHashMap<String, Counter>();

	public Tariff(long id, String name, String countersJson) {
		this.id = id;
		this.name = name;
		addCounters(parseArray(countersJson), null);
	}

	static JSONArray parseArray(String json) {
		try {
			// Null, empty or malformed JSON all give an empty array, so a provider with such
			// counters text simply has no counters.
			return TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void addCounters(JSONArray defs, Counter parent) {
		for (int i = 0; i < defs.length(); i++) {
			JSONObject def = defs.optJSONObject(i);
			// Entries that are not objects are skipped.
			if (def == null)
				continue;
			Counter counter = new Counter(def, parent);
			counters.add(counter);
			// A repeated full key replaces the earlier map entry, while both counters stay in the
			// list.
			counterMap.put(counter.fullKey, counter);
			JSONArray children = def.optJSONArray("counters");
			if (children != null)
				addCounters(children, counter);
		}
	}

	public List<Counter> getCounters() {
		return counters;
	}

	public Map<String, Counter> getCounterMap() {
		return counterMap;
	}

	public static class Counter {
		public enum CounterType {
			NUMERIC, TEXT
		}

		public String key;
		public String fullKey;
		public String name;
		public CounterType type;
		public String prefix;
		public String suffix;
		public Counter parent;
		public String presetValue;

		Counter(JSONObject def, Counter parent) {
			this.parent = parent;
			key = def.optString("id");
			fullKey = parent == null ? key : parent.fullKey + "." + key;
			name = def.optString("name", key);
			// Any type other than "text", in any letter case, or no type at all, makes the counter
			// numeric.
			type = "text".equalsIgnoreCase(def.optString("type")) ? CounterType.TEXT : CounterType.NUMERIC;
			prefix = def.optString("prefix", "");
			suffix = def.optString("suffix", "");
			// A missing or JSON-null value gives null, not the text "null".
			presetValue = def.isNull("value") ? null : def.optString("value");
		}

		public int getLevel() {
			// The level counts ancestors: a top counter is 0 and its child is 1.
			return parent == null ? 0 : parent.getLevel() + 1;
		}

		/**
		 * A null prefix or suffix means the counter's own. Numbers are written with the locale's
		 * decimal separator; html escapes the text for a page.
		 */
		public String formatValue(String value, String prefix, String suffix, boolean html) {
			String text = value;
			if (type == CounterType.NUMERIC) {
				try {
					// Example: "12.50" gives 12.5 and "1e3" gives 1000. At most ten fraction
					// digits are kept, rounded half-even as DecimalFormat does by default.
					text = new DecimalFormat("0.##########").format(Double.parseDouble(value));
				} catch (NumberFormatException e) {
					// not a number: shown as it came
				}
			}
			// Example: "12.5" with an empty prefix passed in and a counter suffix of " MB" becomes
			// "12.5 MB".
			text = (prefix == null ? this.prefix : prefix) + text + (suffix == null ? this.suffix : suffix);
			return html ? TextUtils.htmlEncode(text) : text;
		}
	}
}
