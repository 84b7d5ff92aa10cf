package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Tree keyed by path components. Every node, not only the leaves, can carry a value. A null value
 * marks a folder.
 */
public class PathTree<P extends Path, T> implements Serializable {

	private static final long serialVersionUID = -465648085725747454L;

	private TreeNode root;
	/**
	 * Read on every child lookup. Changing it after nodes exist leaves keys stored under the old
	 * casing rule unreachable.
	 */
	private boolean caseSensitive = false;

	public PathTree() {
		root = instantiateNode(null, null, 0);
	}

	protected TreeNode getRoot() {
		return root;
	}

	protected TreeNode instantiateNode(TreeNode parent, P path, int pos) {
		return new TreeNode(parent);
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean value) {
		this.caseSensitive = value;
	}

	/**
	 * Counts the nodes contained within the tree, not including the root node.
	 */
	public int size() {
		// The root always exists, so an empty tree counts 1 and reports 0.
		return count(root) - 1; // Remove root node from count
	}

	private int count(TreeNode node) {
		if (node.childrenCount() == 0)
			return 1; // Leaf node
		else {
			Iterator<TreeNode> iter = node.iterator();
			int c = 1;
			if (iter != null) {
				while (iter.hasNext()) {
					TreeNode child = iter.next();
					c += count(child);
				}
			}
			return c;
		}
	}

	/**
	 * Browses the child nodes of the supplied tag path. Any descendant nodes are not included. Returns a list of the values
	 * of the children nodes. This is a static list of the nodes which existed at the time of the browse request.
	 */
	public List<T> browse(P path) {
		return new ArrayList<>(getChildren(path));
	}

	/**
	 * Gets the values of the child nodes.
	 */
	@SuppressWarnings("unchecked")
	public <R extends T> Collection<R> getChildren(P path) {
		TreeNode parent = findNode(path, false);
		Collection<T> ret = null;
		if (parent != null)
			ret = parent.getChildrenValues();
		// A missing parent yields a new empty list rather than null.
		return (ret == null ? new ArrayList<R>() : (Collection<R>) ret);
	}

	/**
	 * Gets the names of the child nodes.
	 */
	public List<String> getBranches(P path) {
		TreeNode parent = findNode(path, false);
		if (parent != null) {
			return new ArrayList<>(parent.getChildNodes().keySet());
		} else
			return Collections.emptyList();
	}

	/**
	 * Gets the names of the child nodes of the supplied path; if foldersOnly is set, only those without a value. This can
	 * return an empty list (but not null)
	 */
	public List<String> getBranches(P path, boolean foldersOnly) {
		TreeNode parent = findNode(path, false);
		if (parent != null) {
			List<String> ret = new ArrayList<>();
			// Only a null leaf value counts as a folder. Child nodes are ignored.
			parent.getChildNodes().entrySet().stream().filter(e -> !foldersOnly || e.getValue().getLeafValue() == null).forEach(e -> ret
					.add(e.getKey()));
			return ret;
		} else
			return Collections.emptyList();
	}

	/**
	 * Add a new tag object into the tree.
	 * 
	 * @param path the path of the new tag. If null or root relative, the value is applied to the root.
	 * @param value the value to apply or null if an internal node is being place there.
	 * @return false if path can't be created. True if it the value was applied successfully.
	 */
	public boolean put(P path, T value) {
		// A null or empty path writes to the root value.
		if (path == null || path.getPathLength() == 0) {
			getRoot().setLeafValue(value);
			return true;
		}
		TreeNode node = findNode(path, true);
		if (node != null) {
			node.setLeafValue(value);
			return true;
		} else
			return false;
	}

	public T get(P path) {
		TreeNode node = findNode(path, false);
		return (node == null ? null : node.getLeafValue());
	}

	public T computeIfAbsent(P path, Function<P, T> supplier) {
		// Creates any missing intermediate nodes. A supplier returning null leaves the node empty,
		// so the supplier runs again on the next call.
		TreeNode node = findNode(path, true);
		if (node.getLeafValue() == null)
			node.setLeafValue(supplier.apply(path));
		return node.getLeafValue();
	}

	/**
	 * Remove a leaf node (Tag) or a whole branch (Folder).
	 */
	public T remove(P path) {
		TreeNode node = findNode(path, false);
		T ret = null;
		// The root has no parent, so it is never removed and the call returns null. Removing a
		// node drops its whole subtree.
		if (node != null && node.getParent() != null) {
			node.getParent().removeChild(path.getLastPathComponent().toString());
			ret = node.getLeafValue();
		}
		return ret;
	}

	/**
	 * Removes the leaf value. If the node has no children, it is removed from its parent too.
	 */
	public T removeIfEmpty(P path) {
		TreeNode node = findNode(path, false);
		T ret = null;
		if (node != null) {
			ret = node.getLeafValue();
			node.setLeafValue(null);
			// The node is detached only when it has no children. Emptied ancestors stay in place.
			if (node.childrenCount() == 0 && node.getParent() != null)
				node.getParent().removeChild(path.getLastPathComponent());
		}
		return ret;
	}

	/**
	 * Removes all the contents of the tree.
	 */
	public void clear() {
		root = instantiateNode(null, null, 0);
	}

	/**
	 * Returns an array of the object values along the provided path. Empty branches return null.
	 */
	public Object[] getValuesOfPath(P path) {
		// Slot 0 holds the root's value and slot i+1 holds the value at component i. For a path of
		// length 2 the array has 3 slots. Newly created or missing levels stay null.
		Object[] ret = new Object[path.getPathLength() + 1];
		findNode(path, false, ret);
		return ret;
	}

	protected TreeNode findNode(P path, boolean create) {
		return findNode(path, create, null);
	}

	/**
	 * Finds the TreeNode described by the path and finds or creates it if specified. If create is false but the TreeNode isn't
	 * found, it will return null.
	 */
	protected TreeNode findNode(P path, boolean create, Object[] valueArray) {
		TreeNode parent = root;
		if (valueArray != null)
			valueArray[0] = parent.getLeafValue();

		// If a lookup fails partway with create false, this returns null. Slots filled up to that
		// point remain in the caller's array.
		for (int i = 0; path != null && i < path.getPathLength(); i++) {
			String name = path.getPathComponent(i).toString();
			TreeNode next = parent.getChild(name);
			if (next == null) {
				if (create) {
					next = instantiateNode(parent, path, i);
					parent.addChild(name, next);
				} else
					return null;
			} else {
				if (valueArray != null)
					valueArray[i + 1] = next.getLeafValue();
			}
			parent = next;
		}
		return parent;
	}

	/**
	 * Used internally for the tree structure. Nodes are either tag folders or tag objects.
	 */
	protected class TreeNode implements Iterable<TreeNode>, Serializable {
		protected T internalObject;
		protected TreeNode parent;
		protected Map<String, TreeNode> children = new HashMap<>();

		public TreeNode() {
		}

		public TreeNode(TreeNode parent) {
			this();
			this.parent = parent;
		}

		public TreeNode getParent() {
			return parent;
		}

		public void setParent(TreeNode parent) {
			this.parent = parent;
		}

		public int childrenCount() {
			return children.size();
		}

		public void addChild(String name, TreeNode node) {
			// Without case sensitivity, keys are stored lowercased using the default locale.
			// getChild and removeChild must apply the same folding.
			children.put(PathTree.this.caseSensitive ? name : name.toLowerCase(), node);
		}

		public TreeNode getChild(String name) {
			return (name == null ? null : children.get(PathTree.this.caseSensitive ? name : name.toLowerCase()));
		}

		public T getLeafValue() {
			return internalObject;
		}

		public void setLeafValue(T leaf) {
			internalObject = leaf;
		}

		/**
		 * Gets the non-null values of the direct children. This is a static list of the nodes which existed at the time of
		 * the request.
		 */
		public Collection<T> getChildrenValues() {
			List<T> ret = new ArrayList<>();
			for (TreeNode n : children.values()) {
				if (n.getLeafValue() != null)
					ret.add(n.getLeafValue());
			}
			return ret;
		}

		public Map<String, TreeNode> getChildNodes() {
			// Returns the live map, so keys come back in their stored, possibly lowercased, form.
			return children;
		}

		/**
		 * Removes the child with the supplied name if it exists
		 * 
		 * @return the removed entry
		 */
		public TreeNode removeChild(String name) {
			return (name == null ? null : children.remove(PathTree.this.caseSensitive ? name : name.toLowerCase()));
		}

		@Override
		public Iterator<TreeNode> iterator() {
			return children.values()
					.iterator();
		}
	}

}
