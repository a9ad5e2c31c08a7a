/* Stand-in for the pl.polidea.treeview library: a ListView of an AbstractTreeViewAdapter. */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TreeViewList extends ListView {
	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** When collapsible, a tap on a parent folds or unfolds its children. */
	public void setCollapsible(boolean collapsible) {
		setOnItemClickListener(!collapsible ? null : new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AbstractTreeViewAdapter<Object> adapter = (AbstractTreeViewAdapter<Object>) getAdapter();
				Object node = adapter.getItem(position);
				if (adapter.getManager().hasChildren(node))
					adapter.getManager().toggle(node);
			}
		});
	}
}
