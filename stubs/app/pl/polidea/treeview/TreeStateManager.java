/*
 * Stand-in for the pl.polidea.treeview library (not served by Maven Central): a tree's nodes,
 * their levels and which of them are folded.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T> {
	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);

	/** Appends a node in pre-order: its parent is the last node added one level up. */
	void addNode(T node, int level);

	/** The nodes not hidden under a folded parent, in tree order. */
	List<T> getVisibleList();

	int getLevel(T node);

	boolean hasChildren(T node);

	/** Folds or unfolds the node's children. */
	void toggle(T node);

	/** Tells the observers that a node changed. */
	void refresh();
}
