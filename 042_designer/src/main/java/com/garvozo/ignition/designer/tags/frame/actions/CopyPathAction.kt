/*
 * Copies the full path of the single selected tag-browser node to the system clipboard as plain
 * text. The action is enabled only for nodes that have a non-empty path and are not the provider
 * node.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class CopyPathAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        frame.context as DesignerContext,
        BundleUtil.i18n("Actions.CopyPath.Name"),
        VectorIcons.get("copy-tag-path"),
        support
    ) {
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        // A null node or a missing path counts as length 0, which disables the action.
        val nodePathCount = node?.tagPath?.pathLength ?: 0

        return nodePathCount > 0 && node != providerNode
    }

    override fun maxSelectionCount() = 1

    override fun actionPerformed(e: ActionEvent?) {
        // Each lookup returns quietly when its value is null, so nothing is copied and no error is
        // shown.
        val tagPath = node?.tagPath ?: return
        val tree = tree ?: return
        val toolkit = tree.toolkit ?: return
        val clipboard = toolkit.systemClipboard ?: return

        val stringSelection = StringSelection(tagPath.toStringFull())
        clipboard.setContents(stringSelection, stringSelection)
    }
}
