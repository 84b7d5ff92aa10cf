/*
 * Keeps each tag node's visible flag matched to whether the JTree currently shows it in a row. On
 * an expand, a collapse or a whole-structure change event, updateNodes collects the TagTreeNode of
 * every row. Nodes no longer present are set invisible, and the newly present ones are set
 * visible. visibleNodes carries the previous set between calls.
 */
package com.garvozo.ignition.designer.tags.tree.treetable;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode;

import java.awt.EventQueue;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class NodeUpdateListener implements TreeExpansionListener, TreeModelListener
{
    /**
     * Dummy map value; the identity maps serve only as sets of nodes.
     */
    Object val = new Object();
    JTree tree;
    /**
     * Identity comparison keeps distinct node objects apart even when they compare equal.
     */
    Map<BrowseTreeNode, Object> visibleNodes = new IdentityHashMap<>();

    public NodeUpdateListener(JTree tree) {
        this.tree = tree;
    }

    boolean inUpdate = false;
    protected void updateNodes() {
        // A call that arrives while an update is running on this thread returns at once instead of
        // nesting.
        if (inUpdate) return;

        inUpdate = true;
        try {
            int count = tree.getRowCount();
            Map<BrowseTreeNode, Object> newNodes = new IdentityHashMap<>(count);
            for (int i = 0; i < count; i++) {
                 // Every row's last path component is assumed to be a BrowseTreeNode; other node
                 // types would fail this cast.
                 BrowseTreeNode node = (BrowseTreeNode)(tree.getPathForRow(i).getLastPathComponent());
                 if (node instanceof TagTreeNode) {
                     newNodes.put(node, val);
                 }
            }

            // Set difference: previous {A,B,C} and current {B,C,D} leave {A} to hide, while D is
            // shown below.
            Map<BrowseTreeNode, Object> newlyHidden = new IdentityHashMap<>(visibleNodes);
            for (BrowseTreeNode node : newNodes.keySet()) {
                newlyHidden.remove(node);
            }

            for (BrowseTreeNode p : newlyHidden.keySet()) {
                p.setVisible(false);
            }

            for (BrowseTreeNode p : newNodes.keySet()) {
                // Nodes that are already visible are skipped, so only changes reach setVisible.
                if (!p.isVisible()) p.setVisible(true);
            }

            visibleNodes = newNodes;

        } finally {
            inUpdate = false;
        }
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event)
    {
        updateNodes();
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event)
    {
        updateNodes();
    }

    @Override
    public void treeNodesChanged(TreeModelEvent e)
    {
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e)
    {
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent e)
    {
    }

    @Override
    public void treeStructureChanged(TreeModelEvent e)
    {
        // full rebuild
        Object[] path = e.getPath();
        // A path with no child indices or children marks a whole-subtree change; invokeLater
        // defers the recount until the current event has finished.
        if (path != null && e.getChildIndices() == null && e.getChildren() == null)
        {
            EventQueue.invokeLater(this::updateNodes);
        }
    }
}
