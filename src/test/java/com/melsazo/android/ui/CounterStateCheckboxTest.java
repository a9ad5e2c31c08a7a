/*
 * Checks CounterStateCheckbox's state cycle under two flag settings, and which drawable-state
 * attribute each of the states 1, 0 and -1 adds.
 */
package com.melsazo.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melsazo.android.apps.anybalance.R;

@RunWith(RobolectricTestRunner.class)
public class CounterStateCheckboxTest {
	private static int[] cycle(CounterStateCheckbox box, int steps) {
		int[] states = new int[steps];
		for (int i = 0; i < steps; i++) {
			box.cycleState();
			states[i] = box.getState();
		}
		return states;
	}

	private static boolean lit(CounterStateCheckbox box, int attr) {
		for (int s : box.getDrawableState())
			if (s == attr)
				return true;
		return false;
	}

	@Test
	public void cyclesThroughMixedOnlyWithTwoFlags() {
		CounterStateCheckbox box = new CounterStateCheckbox(RuntimeEnvironment.getApplication(), null);
		box.setState(-1);
		// Starting from -1 with one flag, the cycle goes 0, 1, then back to -1.
		box.setFlags(true, false, false);
		assertArrayEquals(new int[] {0, 1, -1}, cycle(box, 3));

		// A second flag adds 80384 after 1 in the cycle; that state reads as green and yellow, but
		// not red.
		box.setFlags(true, true, false);
		assertArrayEquals(new int[] {0, 1, 80384, -1}, cycle(box, 4));
		box.setState(80384);
		assertEquals(true, box.isGreen() && box.isYellow() && !box.isRed());
	}

	@Test
	public void eachStateLightsItsOwnAttribute() {
		CounterStateCheckbox box = new CounterStateCheckbox(RuntimeEnvironment.getApplication(), null);
		int[] attrs = {R.attr.indicator_background, R.attr.indicator_gravity, R.attr.row_background};
		// Row i lists the lit attributes for states[i]: 1 lights only indicator_background, 0 only
		// indicator_gravity, and -1 only row_background.
		int[][] expected = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		int[] states = {1, 0, -1};
		for (int i = 0; i < states.length; i++) {
			box.setState(states[i]);
			for (int j = 0; j < attrs.length; j++)
				assertEquals(expected[i][j] == 1, lit(box, attrs[j]));
		}
	}
}
