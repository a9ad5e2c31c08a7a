/*
 * Turns a string such as "textPassword|textNoSuggestions" into one value by ORing the flags of
 * each name. NAMES and VALUES are parallel arrays, so an entry added to one needs its partner at
 * the same index in the other.
 */
package com.melsazo.android.apps.anybalance;

import android.text.InputType;

/** Turns android:inputType names, joined by "|", into their InputType value. */
public class InputTypeParser {
	private static final String[] NAMES = { "text", "number", "phone", "textPassword", "numberPassword",
			"textCapCharacters", "textNoSuggestions" };
	private static final int[] VALUES = { InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER,
			InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
			InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS };

	public static int parse(String names) {
		int result = 0;
		for (String name : names.split("\\|")) {
			name = name.trim();
			// Blank pieces, as in "text||", are skipped, and an empty or all-blank string yields
			// 0.
			if (name.isEmpty())
				continue;
			int i = java.util.Arrays.asList(NAMES).indexOf(name);
			if (i < 0)
				throw new IllegalArgumentException("Unknown inputType: " + name);
			// Example: "text|textCapCharacters" gives TYPE_CLASS_TEXT |
			// TYPE_TEXT_FLAG_CAP_CHARACTERS; a repeated name changes nothing.
			result |= VALUES[i];
		}
		return result;
	}
}
