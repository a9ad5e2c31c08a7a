/* Stand-in for the pl.polidea.treeview library: lists a tree's visible nodes, indented by level. */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows the manager's visible nodes as rows, left-padding each by 24 density-scaled pixels per
 * level, and refreshes whenever the manager notifies its observers.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
	protected final Activity activity;
	private final TreeStateManager<T> manager;
	private final int indentPx;

	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> manager, int levels) {
		this.activity = activity;
		this.manager = manager;
		this.indentPx = (int) (24 * activity.getResources().getDisplayMetrics().density);
		manager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public TreeStateManager<T> getManager() {
		return manager;
	}

	/** The row for one node; the adapter indents it by the node's level. */
	protected abstract View getNodeView(T node, View convertView);

	public int getCount() {
		return manager.getVisibleList().size();
	}

	public T getItem(int position) {
		return manager.getVisibleList().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		T node = getItem(position);
		View view = getNodeView(node, convertView);
		view.setPadding(indentPx * manager.getLevel(node), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		return view;
	}
}
