/*
 * Opens CountersActivity over the COUNTERS tree, for an account whose data sets traffic.left to 1
 * and balance to -1, and reads the checkboxes from the list adapter's rows. The tests cover what
 * Back returns with and without a change. They also check how the parent traffic row reflects its
 * child, and what happens with no account or an unknown account id.
 */
package com.melsazo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.melsazo.android.apps.anybalance.CountersActivity;
import com.melsazo.android.apps.anybalance.R;
import com.melsazo.android.apps.anybalance.TestData;

@RunWith(RobolectricTestRunner.class)
public class CountersActivityTest {
	private long providerId;
	private long accountId;

	private CountersActivity open() {
		// Keys are dotted counter paths, so the child left of traffic is traffic.left; traffic
		// itself has no entry.
		String data = "{\"counters\":{\"traffic.left\":1,\"balance\":-1}}";
		providerId = TestData.provider("op", TestData.COUNTERS, "");
		accountId = TestData.account("Phone", providerId, data);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountersActivity.class)
				.putExtra("com.melsazo.anybalance.accountid", accountId)
				.putExtra("com.melsazo.anybalance.providerid", providerId)
				.putExtra("com.melsazo.anybalance.account.data", data);
		return Robolectric.buildActivity(CountersActivity.class, intent).setup().get();
	}

	private static CounterStateCheckbox box(CountersActivity activity, int position) {
		ListView list = activity.findViewById(R.id.mainTreeView);
		ListAdapter adapter = list.getAdapter();
		// Rows follow the tree in pre-order: 0 is balance, 1 is traffic, 2 is traffic.left. The
		// checkbox is each row's second child.
		return (CounterStateCheckbox) ((ViewGroup) adapter.getView(position, null, list)).getChildAt(1);
	}

	@Test
	public void cycledChildIsReturnedOnBack() throws Exception {
		CountersActivity activity = open();
		CounterStateCheckbox left = box(activity, 2);
		assertEquals(1, left.getState());
		// One click takes left from 1 to -1, which counts as a change, so Back returns RESULT_OK.
		left.performClick();
		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(accountId, result.getLongExtra("com.melsazo.anybalance.accountid", 0));
		assertEquals(providerId, result.getLongExtra("com.melsazo.anybalance.providerid", 0));
		JSONObject states = new JSONObject(result.getStringExtra("com.melsazo.anybalance.account.data"));
		// Only the two keys from the data come back; no entry appears for traffic.
		assertEquals(2, states.length());
		assertEquals(-1, states.getInt("traffic.left"));
		assertEquals(-1, states.getInt("balance"));
	}

	@Test
	public void backWithoutChangeCancels() {
		CountersActivity activity = open();
		activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void parentCarriesItsChildrensSavedStates() {
		CounterStateCheckbox traffic = box(open(), 1);
		// With its only child at 1, the parent stores green alone and shows state 0.
		assertTrue(traffic.storedGreen && !traffic.storedYellow && !traffic.storedRed);
		assertEquals(0, traffic.getState());
	}

	@Test
	public void withoutAccountCountersStartOffAndUnknownAccountCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountersActivity.class)
				.putExtra("com.melsazo.anybalance.providerid", TestData.provider("op", TestData.COUNTERS, ""));
		// With no accountid, left starts at -1 rather than coming from any data.
		assertEquals(-1, box(Robolectric.buildActivity(CountersActivity.class, intent).setup().get(), 2).getState());
		// No account was inserted with id 999, so onCreate finishes the activity. Only create has
		// run, so the controller is destroyed directly.
		intent.putExtra("com.melsazo.anybalance.accountid", 999L);
		ActivityController<CountersActivity> unknown = Robolectric.buildActivity(CountersActivity.class, intent).create();
		assertTrue(unknown.get().isFinishing());
		unknown.destroy();
	}
}
