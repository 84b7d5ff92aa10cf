package com.garvozo.ignition.client.util.gui.tree;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.LinkedList;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class TreeVisitor {

    /**
     * dfs sets this to true before every visit; a visitor sets it false to skip that node's
     * children.
     */
    protected boolean traverseDeeper;

    /**
     * @param curNode is the node being visited.
     * @return true if conditions satisfied to select this node, false otherwise.
     */
    public abstract boolean visit(TreeNode curNode);

    public static TreeVisitor createBrowseTreeVisitor(final TagPath path) {
        TreeVisitor visitor = new TreeVisitor() {
            @Override
            public boolean visit(TreeNode node) {
                if (!(node instanceof BrowseTreeNode))
                    return false;
                BrowseTreeNode browseNode = (BrowseTreeNode) node;
                TagPath nodePath = browseNode.getTagPath();
                // Nodes without a tag path are skipped, and their children are still searched.
                if (nodePath == null) {
                    // No tag path on this node; traverseDeeper is left as it is so its children are still searched.
                    return false;
                }
                if (nodePath.equals(path))
                    return true;

                // Do not traverse deeper into this tree ONLY IF this node is NOT part of the path.
                this.traverseDeeper = (nodePath.isAncestorOf(path) || nodePath.toStringPartial().equalsIgnoreCase(path.toStringPartial()));
                return false;
            }
        };
        return visitor;
    }

    /**
     * Returns the path from root to the first matching node, or null if none is found.
     */
    public static TreePath depthFirstSearch(TreeNode root, TreeVisitor visitor) {
        LinkedList<TreeNode> list = new LinkedList<TreeNode>();
        return dfs(list, root, visitor);
    }

    private static TreePath dfs(LinkedList<TreeNode> list, TreeNode node, TreeVisitor visitor) {
        list.add(node);
        visitor.traverseDeeper = true;

        boolean match = visitor.visit(node);
        if (match) {
            return new TreePath(list.toArray());
        } else if (visitor.traverseDeeper) {
            // Make sure the children are loaded before iterating them
            if (node instanceof AsynchronousTreeNode)
                ((AsynchronousTreeNode) node).blockLoad();

            for (int i = 0; i < node.getChildCount(); i++) {
                TreePath probe = dfs(list, node.getChildAt(i), visitor);
                if (probe != null) {
                    return probe;
                }
            }
        }

        // Backtracks so that list always holds just the path from root to the current node.
        list.removeLast();
        return null;
    }
}
