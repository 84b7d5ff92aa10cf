/*
 * Renames a tag by starting in-place editing of the selected node in the tree, so the new name
 * goes through the tree's cell editor. The action accepts only one selected node and is disabled
 * for the root frame node.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import javax.swing.Action
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class RenameAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(frame.context as DesignerContext, i18n("Actions.Rename.Name"), VectorIcons.get("rename"), support) {

    init {
        // The command key gives the action a fixed identifier that does not depend on its
        // localized name.
        putValue(Action.ACTION_COMMAND_KEY, "rename-tag-command")
        val desc = BundleUtil.get().getStringLenient("Actions.Rename.Desc")
        putValue(Action.SHORT_DESCRIPTION, desc)
        putValue(Action.LONG_DESCRIPTION, desc)
    }

    override fun actionPerformed(e: ActionEvent?) {
        node?.also { n ->
            tree?.also { t ->
                val model = tree?.model as DefaultTreeModel
                // getPathToRoot returns the nodes from the root down to n, which TreePath needs.
                // JTree starts editing only if that path is editable.
                val tp = TreePath(model.getPathToRoot(n))
                t.startEditingAtPath(tp)
            }
        }
    }

    /**
     * With nothing selected, node falls back to the root, so the action also stays disabled until
     * a non-root node is selected.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?) = node !is RootFrameNode

    /**
     * A selection of two or more makes updateSelection check only the root fallback, which the
     * check above rejects when the root is a RootFrameNode.
     */
    override fun maxSelectionCount(): Int {
        return 1
    }
}
