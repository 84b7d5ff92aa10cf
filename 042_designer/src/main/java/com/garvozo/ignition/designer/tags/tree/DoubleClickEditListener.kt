/*
 * Opens an editor when an editable tree node is double-clicked, and keeps that same double-click
 * from also expanding the node. The mouse handler records the clicked path before editing, and the
 * expansion handler vetoes the next expansion of exactly that path once, then clears it. One
 * instance must be added to the tree both as a mouse listener and as a tree-will-expand listener
 * for the veto to take effect.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.designer.tags.frame.actions.canEdit
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.ExpandVetoException
import javax.swing.tree.TreePath

open class DoubleClickEditListener : MouseAdapter(), TreeWillExpandListener {
    /**
     * Path of the last double-clicked row that was edited; it stays set until an expansion of that
     * path is vetoed.
     */
    private var vetoPath: TreePath? = null

    override fun mousePressed(e: MouseEvent) {
        if (e.clickCount == 2 && e.button == MouseEvent.BUTTON1) {
            val tree = e.source as JTree
            val selRow = tree.getRowForLocation(e.x, e.y)

            if (selRow != -1) {
                // Reads the selected node rather than the node at the click point, so this relies
                // on the press having selected the clicked row.
                val node = tree.lastSelectedPathComponent as BrowseTreeNode
                if (canEdit(node)) {
                    // Stored before doEdit runs, so an expansion of this path caused by the same
                    // double-click is vetoed.
                    vetoPath = tree.getPathForLocation(e.x, e.y)
                    doEdit(tree, node)
                }
            }
        }
    }

    /**
     * Does nothing unless the model's root is a RootFrameNode.
     */
    open fun doEdit(tree: JTree, node: BrowseTreeNode) {
        (tree.model.root as? RootFrameNode)?.edit(listOf(node.tagPath))
    }

    open fun canEdit(node: BrowseTreeNode) = com.garvozo.ignition.designer.tags.frame.actions.canEdit(node)

    override fun treeWillCollapse(event: TreeExpansionEvent) {
    }

    override fun treeWillExpand(event: TreeExpansionEvent) {
        // While nothing is recorded, the comparison is with null, which is false, so no expansion
        // is vetoed.
        if (event.path?.equals(vetoPath) == true) {
            vetoPath = null
            throw ExpandVetoException(event)
        }
    }
}
