/*
 * Keeps the config menu as a tree of entries keyed by lowercase menu key under a root that wraps
 * no node. addConfigMenuNode walks the parent path through findOrCreate, which makes placeholder
 * folder nodes for missing segments, then gives the node its full path and attaches it.
 * removeConfigMenuNode detaches an entry and then prunes placeholder ancestors left empty,
 * stopping at the root. findMenuNode uses the same walk but never creates nodes. Each tree node
 * holds its children in a hash map and returns them sorted by position.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.web.components.LabelConfigMenuNode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ConfigMenuModel {

    /**
     * The root has no parent and no delegate node, and its path is empty, so getRoot().getNode()
     * returns null.
     */
    private MenuTreeNode root;

    public ConfigMenuModel() {
        root = new MenuTreeNode(null, null);
    }

    public MenuTreeNode getRoot() {
        return root;
    }

    /**
     * A null pathToParent attaches the node directly under the root.
     */
    public void addConfigMenuNode(String[] pathToParent, IConfigMenuNode node) {
        // With canCreate true the walk never returns null, because missing segments are filled
        // with implicit folders.
        MenuTreeNode parent = findOrCreate(pathToParent, true);
        String[] path;
        // The parent segments are copied as given and only the new last segment is lowercased, so
        // {"Status","diags"} plus key "QueueDetails" gives {"Status","diags","queuedetails"}.
        if (pathToParent != null) {
            path = new String[pathToParent.length + 1];
            System.arraycopy(pathToParent, 0, path, 0, pathToParent.length);
        } else {
            path = new String[1];
        }

        path[path.length - 1] = node.getMenuKey().toLowerCase();
        node.setPath(path);
        parent.addChild(node);
    }

    /**
     * An unknown path finds nothing and the call does nothing.
     */
    public void removeConfigMenuNode(String[] path) {
        MenuTreeNode node = findOrCreate(path, false);
        if (node != null) {
            MenuTreeNode parent = node.getParent();
            // The child is removed by the last path segment, and removeChild lowercases it.
            parent.removeChild(path[path.length - 1]);

            // prune the parents if the ends of the path are implicit
            while (parent.getNode() instanceof ImplicitFolderNode &&
                    parent.getChildCount() == 0 && parent.getParent() != null) {
                // Pruning goes upward: removing "c" from {"a","b","c"}, where a and b are implicit
                // and c was b's only child, removes b from a and then a from the root; folders
                // backed by real nodes stay even when empty.
                String key = parent.getNode().getMenuKey();
                parent = parent.getParent();
                parent.removeChild(key);
            }
        }
    }

    public IConfigMenuNode findMenuNode(String[] path) {
        MenuTreeNode node = findOrCreate(path, false);
        if (node != null) {
            return node.getNode();
        } else {
            return null;
        }
    }

    /**
     * A null path yields the root, and segments match case-insensitively because findChild
     * lowercases its key.
     */
    private MenuTreeNode findOrCreate(String[] path, boolean canCreate) {
        if (path == null) {
            return root;
        } else {
            MenuTreeNode base = root;
            for (int i = 0; i < path.length; i++) {
                MenuTreeNode next = base.findChild(path[i]);
                if (next == null) {
                    if (canCreate) {
                        next = base.addChild(new ImplicitFolderNode(path[i].toLowerCase()));
                    } else {
                        return null;
                    }
                }
                base = next;
            }
            return base;
        }
    }


    /**
     * Tree wrapper around one IConfigMenuNode, holding its parent link, its children by lowercase
     * key, a sort position and its lowercase path from the root.
     */
    public static class MenuTreeNode implements Serializable, Comparable<MenuTreeNode> {

        MenuTreeNode parent;
        IConfigMenuNode delegateNode;
        Map<String, MenuTreeNode> children;
        int position;
        String[] path;

        /**
         * The path is the parent's path plus this child's lowercase key.
         */
        MenuTreeNode(MenuTreeNode parent, IConfigMenuNode child) {
            this.parent = parent;
            this.delegateNode = child;
            if (parent != null) {
                String[] parentPath = parent.getPath();
                path = new String[parentPath.length + 1];
                System.arraycopy(parentPath, 0, path, 0, parentPath.length);
                path[path.length - 1] = child.getMenuKey().toLowerCase();
            } else {
                path = new String[0];
            }
        }

        public String[] getPath() {
            return path;
        }

        public MenuTreeNode getParent() {
            return parent;
        }

        synchronized MenuTreeNode addChild(IConfigMenuNode child) {
            if (children == null) {
                children = new HashMap<String, MenuTreeNode>();
            }
            MenuTreeNode node = new MenuTreeNode(this, child);
            // A negative requested position becomes the current child count, so with two children
            // present a node asking for -1 gets position 2 and sorts after them.
            node.position = child.getPosition() < 0 ? children.size() : child.getPosition();
            // A child with the same lowercase key replaces the earlier one in the map.
            children.put(child.getMenuKey().toLowerCase(), node);
            return node;
        }

        /**
         * Ordering uses position alone, so nodes with equal positions keep whatever order the hash
         * map yields.
         */
        public int compareTo(MenuTreeNode o) {
            int thisVal = position;
            int anotherVal = o.position;
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }

        synchronized void removeChild(String key) {
            if (children != null) {
                children.remove(key.toLowerCase());
            }
        }

        synchronized MenuTreeNode findChild(String key) {
            return children == null ? null : children.get(key.toLowerCase());
        }

        public IConfigMenuNode getNode() {
            return delegateNode;
        }

        public synchronized int getChildCount() {
            return children == null ? 0 : children.size();
        }

        /**
         * Returns null if no child was ever added, but an empty array once all added children have
         * been removed.
         */
        public synchronized MenuTreeNode[] getChildren() {
            if (children == null) {
                return null;
            } else {
                MenuTreeNode[] arr = new MenuTreeNode[children.size()];
                arr = children.values().toArray(arr);
                Arrays.sort(arr);
                return arr;
            }
        }

        @Override
        public String toString() {
            return Arrays.toString(path);
        }
    }

    /**
     * Instances of this class have no content -- they act as placeholders for folders that are referred to
     * by a config panel but which aren't actually created by any.
     */
    private static class ImplicitFolderNode extends LabelConfigMenuNode {
        public ImplicitFolderNode(String key) {
            super(key);
        }
    }
}
