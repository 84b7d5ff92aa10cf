package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A utility class for creating a tree structure. This isn't a super fancy data structure and doesn't try to gather
 * every Platonic ideal like "implement Map". What it does do is provide a node-based tree in which leaf nodes can
 * be reached by presenting a Path that leads to that Node. There can only be one leaf node for each path.
 *
 * This class is generic and can safely contain arbitrary types for the leaf nodes, but must only contain Paths
 * presented in P. P must be an immutable type, and should probably be one of the types already included with the SDK,
 * {@link StringPath} or {@link ObjectPath}.
 *
 *
 * @see StringPath
 * @see ObjectPath
 */
public class PathTree<P extends Path, T> implements Serializable {
    private static final long serialVersionUID = -465648085725747454L;

    /**
     * This is read only when a node is built, so changing it affects only nodes created
     * afterwards. Call clear() after changing it so that the root uses the matching map type.
     */
    private boolean caseSensitive = false;

    private TreeNode root = null;

    protected void initializeRoot() {
        root = instantiateNode(null, null, 0);
    }

    protected TreeNode getRoot() {
        if (root == null) {
            initializeRoot();
        }

        return root;
    }

    /**
     * A simple factory method for instantiating a tree node. This is useful for subclasses because they can return a
     * specific subclass instead of a generic TreeNode.
     *
     * @param parent         the TreeNode parent or null if this is the top of the tree
     * @param completePath   a reference to the path used to create this node. You may need this if you interact with
     *                       JSON directly in a subclass
     * @param pathComponent  the current path component, as an index into a Path, to create this node at. This
     *                       indicates which node is being created in the overall completePath
     *
     * @return a TreeNode ready for use in the tree. Just about everything a subclass needs can be gotten from the
     * node's parent
     */
    protected TreeNode instantiateNode(TreeNode parent, P completePath, int pathComponent) {
        return new TreeNode(parent);
    }

    /**
     * @return The case sensitivity setting for this PathTree. This defaults to false (case-insensitive).
     */
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * @return The count of nodes in this PathTree recursively, including all branches but excluding the root
     */
    public int size() {
        // The root node counts itself in count(), so one is taken off; an empty tree gives 1 - 1 =
        // 0, and a tree holding only a/b gives 3 - 1 = 2.
        return count(getRoot()) - 1;
    }

    /**
     * Every node is counted, whether or not it holds a value, so this counts branches and leaves
     * alike. Deep trees recurse once per level.
     */
    private int count(TreeNode node) {
        if (node.childrenCount() == 0) {
            return 1;
        }
        int childCount = 1;  // Count this node itself
        for (TreeNode child: node) {
            childCount += count(child);
        }
        return childCount;
    }

    /**
     * Return a list of values (factory-created nodes, stored in the tree) at, and only at, the given path.
     *
     * Because the tree can hold different types of nodes depending on how a subclass of this class was created,
     * this method is not extra strict about type checking. If you know what you're putting in, it's easy. If you
     * use something different and blindly try to pull things out, you may get a ClassCastException. Be careful!
     *
     * @param path The path to retrieve
     * @return a List of values, or an empty list if nothing exists at the given path.
     */
    public List<T> browse(P path) {
        return new ArrayList<>(getChildren(path));
    }

    /**
     * Return a Collection (of some type, so the caller can decide which child/leaf types to interact with) of
     * the non-null values of the direct children of the given path.
     *
     * @param path the path which should be searched for children
     * @return a collection of values that were found as children to the path provided.
     */
    public <R extends T> Collection<R> getChildren(P path) {
        TreeNode parent = findNode(path, false);
        // Only children with non-null values appear here, so branches that hold no value are left
        // out.
        var ret = (parent == null ? Collections.<T>emptyList() : parent.getChildrenValues());
        return (Collection<R>) ret;
    }

    /**
     * Return a Collection of the non-null values of all of the nested children in a given path
     *
     * @param path the path which should be recursively searched
     * @return a collection of cast values that were found as children to the path provided
     * @param <R> the type of retrieved leaves
     */
    public <R extends T> Collection<R> getAllNestedChildren(P path) {
        TreeNode parent = findNode(path, false);
        if (parent == null) return Collections.emptyList();

        var children = new ArrayList<T>();

        // We don't want to use recursion here, as any sufficiently nested tree would result in a stack overflow
        // so LinkedList is our friend here
        var queue = new LinkedList<TreeNode>();
        queue.add(parent);

        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            children.addAll(node.getChildrenValues());
            // Each node is read once, in breadth-first order. A parent's value is never included,
            // only the values of its descendants.
            queue.addAll(node.getChildNodes().values());
        }

        return (Collection<R>) children;
    }

    /**
     * Gets the set of branches from a given path.  This is basically a listing of child node names.
     *
     * @param path the parent path to get the branch of
     * @return a List of string names in no particular order.  If the parent does not exist, the list will be empty
     *         If the path is a leaf, the list will be empty.
     */
    public List<String> getBranches(P path) {
        TreeNode parent = findNode(path, false);
        return parent == null ? Collections.emptyList() : new ArrayList<>(parent.getChildNodes().keySet());
    }

    /**
     * Gets the set of branches from a given path, optionally filtering to only include folder branches.
     *
     * @param path the parent path to get the branch of
     * @param foldersOnly if true, will only return nodes that hold no value
     * @return a List of string names in no particular order.  If the parent does not exist, the list will be empty
     *         If the path is a leaf, the list will be empty.
     */
    public List<String> getBranches(P path, boolean foldersOnly) {
        TreeNode parent = findNode(path, false);

        if (parent == null)
            return Collections.emptyList();

        return parent.getChildNodes().entrySet().stream()
            .filter(e -> !foldersOnly || e.getValue().getLeafValue() == null)
            .map(Map.Entry::getKey).toList();
    }

    /**
     * Set the value at the given path. This will create all missing intermediate nodes.
     *
     * @param path the path to place the value in
     * @param value the value to put at the given path
     * @return true if successful
     */
    public boolean put(P path, T value) {
        // A null or zero-length path addresses the root itself, so the value is stored on the root
        // node.
        if (path == null || path.getPathLength() == 0) {
            getRoot().setLeafValue(value);
            return true;
        }

        TreeNode node = findNode(path, true);
        // With create set to true, findNode creates any missing node, so this branch is reached
        // only when a subclass factory returns null.
        if (node == null) return false;

        node.setLeafValue(value);
        return true;
    }

    /**
     * Gets the value of an leaf node in the PathTree, or null if there is no leaf node at the given path.
     *
     * @param path the path to get info for
     *
     * @return the stored node value at the given path
     */
    public T get(P path) {
        TreeNode node = findNode(path, false);
        return (node == null) ? null : node.getLeafValue();
    }

    /**
     * Returns an existing item or computes an item to place into the cache
     * based on the provided supplier
     *
     * @param path The path for the node we're attempting to get
     * @param supplier A value provider called in the event that the node isn't present in the cache yet
     *
     * @return The item at path, in the event that there is no node present, the value returned by supplier
     *  is a put into the node
     */
    public T computeIfAbsent(P path, Function<P, T> supplier) {

        // With create set to true, missing intermediate nodes are created even if the supplier
        // returns null. In that case the empty branch nodes stay in the tree and null is returned.
        TreeNode node = findNode(path, true);
        if (node.getLeafValue() == null) {
            node.setLeafValue(supplier.apply(path));
        }

        return node.getLeafValue();
    }

    /**
     * Remove a node at the given path and return it. This is implemented by looking up the parent of the path and
     * removing the key (last string element of the path) from that parent.
     *
     * @param path the path to remove
     * @return the value stored at that path, or null if the path doesn't point to a leaf
     */
    public T remove(P path) {
        // The root has no parent, so asking to remove the root path gives null and changes
        // nothing.
        TreeNode node = findNode(path, false);
        var parent = (node == null ? null : node.getParent());
        if (parent == null) return null;

        // This drops the whole subtree under the path, not just the value at it.
        parent.removeChild(path.getLastPathComponent());

        return node.getLeafValue();
    }

    /**
     * Clear the value of the node at a given path, and remove the node if it contains no children.
     *
     * @param path the path to the node to remove.
     * @return the value stored at that node, or null if the path does not lead to an existing node.
     */
    public @Nullable T removeIfEmpty(P path) {
        TreeNode node = findNode(path, false);
        if (node == null) return null;

        T ret = node.getLeafValue();
        // In this implementation, we want to clear the value of the existing node no matter what
        node.setLeafValue(null);

        // If the node had children, we don't want to remove it...so we can't tread it as a branch
        if (node.childrenCount() == 0) {
            // Only the single empty node is removed; ancestors that are left empty by this removal
            // stay in the tree.
            if (node.getParent() != null) {
                node.getParent().removeChild(path.getLastPathComponent());
            }
        }

        return ret;
    }

    /**
     * Re-initializes the root node and drops all child nodes.
     */
    public void clear() {
        root = instantiateNode(null, null, 0);
    }

    /**
     * Gets the stored values of the full branch.  Every item in the result is the "value" of the
     * non-leaf node.
     *
     * @param path The path to get the list of values for.  Note that the first item in the returned
     *             array will always be the "root" value of the tree, and the last item will be the
     *             value at the given path.
     *
     * @return a list of Objects that represent the stored values.  May contain null elements if
     * the tree has not yet been filled where the path is specified.
     */
    public Object[] getValuesOfPath(P path) {
        // Slot 0 holds the root's value and slot i+1 holds the value for path component i. A path
        // of length 2 gives an array of 3.
        var ret = new Object[path.getPathLength()+1];
        // Lookup stops at the first missing node, so that slot and every later slot stay null.
        findNode(path, false, ret);

        return ret;
    }

    protected TreeNode findNode(P path, boolean create) {
        return findNode(path, create, null);
    }

    /**
     * When valueArray is given, it must have at least path length + 1 slots.
     */
    protected TreeNode findNode(P path, boolean create, Object[] valueArray) {
        var parent = getRoot();

        if (valueArray != null) valueArray[0] = parent.getLeafValue();

        TreeNode next;

        for (int i = 0; path != null && i < path.getPathLength(); i++) {

            String name = path.getPathComponent(i);

            next = parent.getChild(name);

            if (next == null) {
                // In read-only mode, any missing component ends the lookup with null, even when a
                // prefix of the path exists.
                if (!create) return null;

                // We use this method instead of directly invoking TreeNode so that subclasses have a chance to
                // return nodes that are more than just generic tree nodes
                next = instantiateNode(parent, path, i);
                // Newly created nodes have no value yet, so their slot in valueArray is left null.
                parent.addChild(name, next);
            }
            else {
                if (valueArray != null) valueArray[i+1] = next.getLeafValue();
            }

            parent = next;
        }

        return parent;
    }

    public class TreeNode implements Iterable<TreeNode>, Serializable {

        protected T internalObject;

        protected TreeNode parent;

        // Case-insensitive trees use a TreeMap with a case-insensitive comparator for the child names
        protected Map<String, TreeNode> children;

        public TreeNode() {
            // In a case-insensitive tree, "Tag" and "tag" name the same child, and the spelling of
            // the first insert is kept as the key. A case-sensitive tree keeps them as two
            // separate children.
            children = caseSensitive ? new HashMap<>() : new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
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

        /**
         * @return the number of children (leaves or branches) under this node
         */
        public int childrenCount() {
            return children.size();
        }

        public void addChild(String name, TreeNode node) {
           children.put(name, node);
        }

        public TreeNode getChild(String name) {
            // A null name never matches a child, so the lookup for a null path component returns
            // no node.
            return name == null ? null : children.get(name);
        }

        public T getLeafValue() {
            return internalObject;
        }

        public void setLeafValue(T leaf) {
            internalObject = leaf;
        }

        public Collection<T> getChildrenValues() {
            return children.values().stream()
                    .map(TreeNode::getLeafValue)
                    .filter(Objects::nonNull)
                    .toList();
        }

        public Map<String, TreeNode> getChildNodes() {
            // This is the live map, not a copy, so changes made through it change the tree
            // directly.
            return children;
        }

        /**
         * Remove the child with the given name.
         *
         * @param name the name of the child node to remove
         *
         * @return the removed node, or null if there was no child with that name
         */
        public TreeNode removeChild(String name) {
            return name == null ? null : children.remove(name);
        }

        @Override
        public @NonNull Iterator<TreeNode> iterator() {
            return children.values().iterator();
        }
    }
}
