/* Stand-in for the pl.polidea.treeview library: fills a tree node by node, in pre-order. */
package pl.polidea.treeview;

public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	public void sequentiallyAddNextNode(T node, int level) {
		manager.addNode(node, level);
	}
}
