/*
 * Stores values in a tree keyed by tag path components, built on PathTree's node lookup and put.
 * When nodes are created for intermediate components, createFolderLeafValue supplies their values,
 * null by default, so subclasses decide whether folders hold values. browse and getChildren read
 * the values directly under a path. entrySet walks the whole tree from the empty path and lists
 * each node that holds a non-null value, together with its full path.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link PathTree} keyed by {@link TagPath}.
 */
public class TagPathTree<T> extends PathTree<TagPath, T> {

    /**
     * A node at depth treeDepth counts as an intermediate folder when treeDepth is below the path
     * length minus one; for a path of length 3, depths 0 and 1 get folder values from components 0
     * and 1, and depth 2 gets none here.
     */
    @SuppressWarnings({"unchecked"})
    protected TreeNode instantiateNode(TreeNode parent, TagPath childPath, int treeDepth) {
        TreeNode ret = new TreeNode(parent);

        if (childPath != null && treeDepth < childPath.getPathLength() - 1) {
            ret.setLeafValue(createFolderLeafValue(childPath.getPathComponent(treeDepth)));
        }

        return ret;
    }

    public boolean insertValue(TagPath path, T value) {
        return put(path, value);
    }


    /**
     * Copies the children into a new list, so the caller can change the list without touching the
     * tree.
     */
    public List<T> browse(TagPath path) {
        return new ArrayList<T>(getChildren(path));
    }

    public <R extends T> Collection<R> getChildren(TagPath path) {
        TreeNode parent = findNode(path, false);

        Collection<T> ret = null;
        if (parent != null) {
            ret = parent.getChildrenValues();
            parent.getChildNodes().values();
        }

        // A path with no node gives a new empty list rather than null; the cast to R is unchecked.
        return ret == null ? new ArrayList<R>() : (Collection<R>) ret;
    }

    public T getRootValue() {
        return getRoot().getLeafValue();
    }

    // for genericity, allow subclasses to control what folder value gets created
    // and inserted into the tree
    protected T createFolderLeafValue(String name) {
        // Returns null by default, so folders created by instantiateNode hold no value and
        // entrySet skips them.
        return null;
    }

    public Set<Map.Entry<TagPath, T>> entrySet() {
        Set<Map.Entry<TagPath, T>> ret = new HashSet<Map.Entry<TagPath, T>>();
        
        // The empty path names the root, where the walk starts.
        TagPath curPath = new BasicTagPath("");
        TreeNode root = findNode(curPath, false);
        enumerateEntries(curPath, root, ret);
        return ret;
    }

    protected void enumerateEntries(TagPath path, TreeNode node, Set<Map.Entry<TagPath, T>> values) {
        if (node != null) {
            // Only nodes with a non-null value become entries; folders with null values are passed
            // through, but their children are still searched.
            if (node.getLeafValue() != null) {
                values.add(new SimpleEntry(path, (T)node.getLeafValue()));
            }

            for (Map.Entry<String, TreeNode> child : (Set<Map.Entry<String, TreeNode>>) node.getChildNodes().entrySet()) {
                // Each child's path is the current path extended by the child's key, so every
                // entry carries its full path.
                enumerateEntries(path.getChildPath(child.getKey()), child.getValue(), values);
            }
        }
    }

    /**
     * setValue changes only this entry's field, not the value stored in the tree.
     */
    protected class SimpleEntry implements Map.Entry<TagPath, T> {

        TagPath path;
        T val;

        public SimpleEntry(TagPath path, T val) {
            this.path = path;
            this.val = val;
        }

        public TagPath getKey() {
            return path;
        }

        public T getValue() {
            return val;
        }

        public T setValue(T val) {
            this.val = val;
            return val;
        }
    }
}
