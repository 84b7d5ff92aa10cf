/*
 * Opens the tag editor for the current selection by passing the selected tag paths to the tree's
 * root node, which must be a RootFrameNode. canEdit on the given node decides whether the action
 * is enabled.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class EditAction internal constructor(
    frame: TagBrowserFrame,
    support: PropertyChangeSupport,
) : TagAction(
    context = frame.context as DesignerContext,
    name = BundleUtil.i18n("Actions.EditTags.Name"),
    icon = IconUtil.getRootIcon("tags/edit-icon.png"),
    support = support,
) {
    /**
     * If the tree is missing or its root is another node type, the ?. chain does nothing.
     */
    override fun actionPerformed(e: ActionEvent?) {
        (tree?.model?.root as? RootFrameNode)?.edit(selectedTagPaths)
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return canEdit(node)
    }
}
