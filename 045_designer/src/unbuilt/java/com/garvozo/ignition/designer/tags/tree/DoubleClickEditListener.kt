package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.ExpandVetoException
import javax.swing.tree.TreePath

/**
 * Opens the Tag Editor frame when a user double-clicks on a node in a tag tree (source tree or staging tree).
 *
 * [canEdit] controls the logic of whether a node can be edited or not
 * [doEdit] controls the operation of edit on each node individually
 */
open class DoubleClickEditListener : MouseAdapter(), TreeWillExpandListener {

    private var vetoPath: TreePath? = null

    override fun mousePressed(e: MouseEvent) {
        /*
        The double click would also expand the node being edited. The double-clicked path is remembered here
        so that this class, as a TreeWillExpandListener, can veto that expansion.
         */
        if (e.clickCount == 2 && e.button == MouseEvent.BUTTON1) {
            val tree = e.source as JTree
            val selRow = tree.getRowForLocation(e.x, e.y)

            if (selRow != -1) {
                // Reads the tree's current selection rather than the clicked row, so this relies
                // on the press having already selected the row under the cursor.
                val node = tree.lastSelectedPathComponent as BrowseTreeNode

                if (canEdit(node)) {
                    // Only one path is remembered; a later double-click replaces it, and it is
                    // cleared only when the matching expansion is vetoed.
                    vetoPath = tree.getPathForLocation(e.x, e.y)
                    doEdit(tree, node)
                }
            }
        }
    }

    /**
     * Vetoes the expansion if it is for the path that was just double-clicked.
     */
    @Throws(ExpandVetoException::class)
    override fun treeWillExpand(event: TreeExpansionEvent) {
        // Throwing the veto also clears the path, so only the next expansion of this exact path is
        // blocked, not every later one.
        if (event.path != null && event.path == vetoPath) {
            vetoPath = null
            throw ExpandVetoException(event)
        }
    }

    /**
     * Collapses are never vetoed.
     */
    @Throws(ExpandVetoException::class)
    override fun treeWillCollapse(event: TreeExpansionEvent) {
    }

    /**
     * Perform the "edit" operation. By default, will open the Tag Editor frame for the node
     * if the tree's root is a [RootFrameNode].
     */
    open fun doEdit(tree: JTree, node: BrowseTreeNode) {
        // Trees whose root is not a RootFrameNode ignore the edit, so overriders must supply their
        // own behaviour for other trees.
        val root = tree.model.root

        if (root is RootFrameNode) {
            root.edit(listOf(node.tagPath))
        }
    }

    /**
     * Basically filters what kind of nodes can be edited/opened under this listener.
     */
    open fun canEdit(node: BrowseTreeNode): Boolean {
        // Calls the top-level canEdit function by full name, since the unqualified name would
        // resolve to this method and recurse.
        return com.garvozo.ignition.designer.tags.frame.actions.canEdit(node)
    }
}
