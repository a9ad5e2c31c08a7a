/* Stand-in for the pl.polidea.treeview library: the tree kept in memory. */
package pl.polidea.treeview;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
	private final List<T> nodes = new ArrayList<T>();
	private final List<Integer> levels = new ArrayList<Integer>();
	private final Set<T> folded = new HashSet<T>();
	private final DataSetObservable observers = new DataSetObservable();

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	/**
	 * A node already in the tree is appended again without any check, whereas the library throws
	 * NodeAlreadyInTreeException for it.
	 */
	public void addNode(T node, int level) {
		nodes.add(node);
		levels.add(level);
	}

	public List<T> getVisibleList() {
		List<T> visible = new ArrayList<T>();
		int hideBelow = Integer.MAX_VALUE;
		for (int i = 0; i < nodes.size(); i++) {
			int level = levels.get(i);
			if (level > hideBelow)
				continue;
			hideBelow = folded.contains(nodes.get(i)) ? level : Integer.MAX_VALUE;
			visible.add(nodes.get(i));
		}
		return visible;
	}

	public int getLevel(T node) {
		return levels.get(nodes.indexOf(node));
	}

	public boolean hasChildren(T node) {
		int i = nodes.indexOf(node);
		return i + 1 < nodes.size() && levels.get(i + 1) > levels.get(i);
	}

	public void toggle(T node) {
		if (!folded.remove(node))
			folded.add(node);
		refresh();
	}

	public void refresh() {
		observers.notifyChanged();
	}

	@Override
	public String toString() {
		return "InMemoryTreeStateManager" + getVisibleList();
	}
}
