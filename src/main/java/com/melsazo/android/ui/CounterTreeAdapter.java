/*
 * Builds a new row for every tree node: a weighted name label beside a state checkbox. Clicks
 * write the box's new state straight back into the node, and the tree manager is then refreshed so
 * the rows are rebuilt from the updated node states.
 */
package com.melsazo.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeStateManager;

import com.melsazo.android.apps.anybalance.CountersActivity.CounterNode;

/** A row per visible counter: its name and a checkbox that cycles the counter's state. */
public class CounterTreeAdapter extends AbstractTreeViewAdapter<CounterNode> {
	public CounterTreeAdapter(Activity activity, HashMap<String, CounterNode> nodes, TreeStateManager<CounterNode> manager, int levels) {
		super(activity, manager, levels);
	}

	@Override
	protected View getNodeView(final CounterNode node, View convertView) {
		LinearLayout row = new LinearLayout(activity);
		TextView name = new TextView(activity);
		name.setText(node.counter.name);
		// Width 0 with weight 1 lets the name take all the space the checkbox leaves.
		row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final CounterStateCheckbox box = new CounterStateCheckbox(activity, null);
		box.setFlags(node.anyOne, node.anyMinusOne, node.anyNeutral);
		box.setState(node.state);
		// A counter with a preset value has no choice to make.
		box.setEnabled(node.state != Integer.MAX_VALUE);
		// Keeps the checkbox from taking focus away from the tree row that holds it.
		box.setFocusable(false);
		box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				box.cycleState();
				node.state = box.getState();
				getManager().refresh();
			}
		});
		row.addView(box);
		return row;
	}
}
