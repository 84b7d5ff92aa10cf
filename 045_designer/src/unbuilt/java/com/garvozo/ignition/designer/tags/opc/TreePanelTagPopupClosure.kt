/*
 * Starts in-place editing on the tree's last selected node, and does nothing unless that node is a
 * staging node.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.designer.tags.tree.StagingNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

internal class TreePanelTagPopupClosure(private val popup: TreePanel.TagPopup) : Runnable {
    override fun run() {
        val tree = popup.treePanel.stagingTreePanel.tree
        val node = tree.lastSelectedPathComponent as? StagingNode ?: return
        // This needs a DefaultTreeModel, whose getPathToRoot builds the root-to-node path.
        tree.startEditingAtPath(TreePath((tree.model as DefaultTreeModel).getPathToRoot(node)))
    }
}
