/*
 * Shows a tariff's counters as a collapsible tree and returns their chosen states as JSON when the
 * user leaves. onCreate reads the account or provider id from the intent, loads saved states for
 * an account, and builds one CounterNode per counter in list order. Each node's saved state is
 * folded into the flags of all its ancestors, then the node is added to the tree by level. The
 * nodes map and tree go to CounterTreeAdapter, and a DataSetObserver marks the screen dirty on any
 * tree change. onBackPressed uses that flag to return either OK with buildState's JSON or
 * canceled.
 */
package com.melsazo.android.apps.anybalance;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

import com.melsazo.android.apps.anybalance.Tariff.Counter;
import com.melsazo.android.ui.CounterTreeAdapter;

public class CountersActivity extends Activity {
	private static final String TAG = CountersActivity.class.getSimpleName();
	private Account account;
	private Tariff tariff;
	private CounterTreeAdapter adapter;
	private TreeViewList treeView;
	private TreeStateManager<CounterNode> counterTree = null;
	/**
	 * Keyed by Counter.fullKey; parents are looked up here while children are built, and
	 * buildState walks every value.
	 */
	private HashMap<String, CounterNode> nodes;
	private JSONObject savedCounters;
	private String accountDataString;
	private JSONObject accountDataJson;
	/**
	 * Set only by dataObserver; onBackPressed passes it to finishWithResult to choose OK or
	 * canceled.
	 */
	private boolean dirty = false;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * One node per counter; savedState is the value loaded in onCreate, state is what buildState
	 * writes back, and the any* flags summarise the saved states below this node.
	 */
	public static class CounterNode {
		public long order;
		public boolean visited;
		/**
		 * Integer.MAX_VALUE matches none of 0, 1, -1 or 80384, so buildState writes no entry for a
		 * node left at this value.
		 */
		public int state = Integer.MAX_VALUE;
		public Counter counter;
		public int savedState;
		public boolean anyOn;
		public boolean anyOff;
		public boolean anyZero;
		public boolean anyOne;
		public boolean anyNeutral;
		public boolean anyMinusOne;

		public void resetFlags() {
			anyMinusOne = false;
			anyNeutral = false;
			anyOne = false;
			anyOff = false;
			anyZero = false;
			anyOn = false;
		}

		/**
		 * A node that is visited and has savedState 80384 passes up its own aggregated flags; any
		 * other node passes up only its savedState, e.g. savedState -1 sets anyOff and
		 * anyMinusOne. Each pair (anyOn/anyOne, anyZero/anyNeutral, anyOff/anyMinusOne) is set the
		 * same way here.
		 */
		public void mergeFrom(CounterNode n) {
			if (n.visited && n.savedState == 80384) {
				anyOn = anyOn || n.anyOn;
				anyZero = anyZero || n.anyZero;
				anyOff = anyOff || n.anyOff;

				anyOne = anyOne || n.anyOne;
				anyNeutral = anyNeutral || n.anyNeutral;
				anyMinusOne = anyMinusOne || n.anyMinusOne;
			} else {
				anyOn = anyOn || (n.savedState == 1);
				anyZero = anyZero || (n.savedState == 0);
				anyOff = anyOff || (n.savedState == -1);

				anyOne = anyOne || (n.savedState == 1);
				anyNeutral = anyNeutral || (n.savedState == 0);
				anyMinusOne = anyMinusOne || (n.savedState == -1);
			}
		}
	}

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dirty = true;
			super.onChanged();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.counters_tree_view);

		// Both ids default to 0; an account id of 0 selects the provider branch below.
		long accountId = this.getIntent().getLongExtra("com.melsazo.anybalance.accountid", 0);
		long providerId = this.getIntent().getLongExtra("com.melsazo.anybalance.providerid", 0);

		try {
			if (accountId != 0) {
				account = new Account(accountId);
				tariff = account.getTariff();

				accountDataString = this.getIntent().getStringExtra("com.melsazo.anybalance.account.data");
				if (TextUtils.isEmpty(accountDataString)) {
					throw new RuntimeException("No account data passed!");
				}
				accountDataJson = new JSONObject(accountDataString);

				// Maps each counter's fullKey to its saved state.
				savedCounters = Account.getCounterStates(tariff, accountDataJson);
			} else {
				tariff = new Provider(providerId).getTariff();
				savedCounters = null;
			}
		} catch (AccountLoadException e) {
			// Returning here leaves counterTree null, which is why onDestroy checks it before
			// unregistering.
			finish();
			return;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		counterTree = new InMemoryTreeStateManager<CounterNode>();
		TreeBuilder<CounterNode> treeBuilder = new TreeBuilder<CounterNode>(counterTree);

		List<Counter> counters = tariff.getCounters();

		nodes = new HashMap<String, CounterNode>();
		int maxLevel = 0;

		int i = 0;
		for (Counter counter : counters) {
			CounterNode n = new CounterNode();

			int level = counter.getLevel();
			maxLevel = level > maxLevel ? level : maxLevel;
			n.order = ++i;

			n.counter = counter;
			// With no saved states, as in the provider branch, every node starts at -1; with saved
			// states, a key that is absent gives 0.
			n.state = savedCounters == null ? -1 : savedCounters.optInt(counter.fullKey, 0);
			n.savedState = n.state;

			// A preset counter keeps its savedState for aggregation, but its state becomes
			// MAX_VALUE so buildState writes nothing for it.
			if (counter.presetValue != null) {
				n.state = Integer.MAX_VALUE;
			}

			// Every ancestor must already be in nodes, so counters must be listed with each parent
			// before its children. Otherwise pn is null.
			for (Counter parent = counter.parent; parent != null; parent = parent.parent) {
				// Aggregated for parent
				CounterNode pn = nodes.get(parent.fullKey);
				pn.mergeFrom(n);
				pn.visited = true;
			}

			nodes.put(counter.fullKey, n);

			// TreeBuilder attaches each node under the last node one level up, so the list order
			// also sets the tree shape.
			treeBuilder.sequentiallyAddNextNode(n, level);
		}

		Log.d(TAG, counterTree.toString());

		treeView = (TreeViewList) findViewById(R.id.mainTreeView);
		// Passes one more than the deepest level seen; a tree whose deepest level is 2 gives 3.
		adapter = new CounterTreeAdapter(this, nodes, counterTree, ++maxLevel);

		treeView.setAdapter(adapter);
		treeView.setCollapsible(true);

		counterTree.registerDataSetObserver(dataObserver);
		registerForContextMenu(treeView);
	}

	@Override
	protected void onDestroy() {
		if (counterTree != null)
			counterTree.unregisterDataSetObserver(dataObserver);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only nonzero states produce entries: 1 and -1 are copied, 80384 becomes 1 if anyOn, else -1
	 * if anyOff, else nothing. For example, state 0 or MAX_VALUE writes no key.
	 */
	private JSONObject buildState(JSONObject accountDest) {
		try {
			if (accountDest == null) {
				accountDest = new JSONObject();
			}

			for (CounterNode node : nodes.values()) {
				if (node.state != 0) {
					if (node.state == 80384) {
						if (node.anyOn) {
							accountDest.put(node.counter.fullKey, 1);
						} else if (node.anyOff) {
							accountDest.put(node.counter.fullKey, -1);
						}
					}

					if (node.state == -1) {
						accountDest.put(node.counter.fullKey, -1);
					}

					if (node.state == 1) {
						accountDest.put(node.counter.fullKey, 1);
					}
				}
			}

		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return accountDest;
	}

	@Override
	public void onBackPressed() {
		finishWithResult(dirty);
	}

	private void finishWithResult(boolean ok) {
		if (ok) {
			Intent result = new Intent();
			// In the provider branch account is null, so the result carries account id 0.
			result.putExtra("com.melsazo.anybalance.accountid", account != null ? account.id : 0);
			result.putExtra("com.melsazo.anybalance.providerid", tariff.id);
			result.putExtra("com.melsazo.anybalance.account.data", buildState(null).toString());
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
