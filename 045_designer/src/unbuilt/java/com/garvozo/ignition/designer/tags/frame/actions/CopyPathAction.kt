/*
 * Copies the full string form of the selected node's tag path to the system clipboard, as a
 * single-selection action in the tag browser frame. The action is enabled only when the node has a
 * non-empty path and is not the provider node.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame

import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class CopyPathAction(
    frame: TagBrowserFrame,
    support: PropertyChangeSupport,
) : TagAction(
    frame.context,
    BundleUtil.i18n("Actions.CopyPath.Name"),
    VectorIcons.get("copy-tag-path"),
    support,
) {
    /**
     * A null node or a null path counts as length 0, so either one disables the action.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean = (node?.tagPath?.pathLength ?: 0) > 0 && node != providerNode

    override fun maxSelectionCount(): Int = 1

    override fun actionPerformed(e: ActionEvent?) {
        val tagPath = node?.tagPath ?: return
        val tree = tree ?: return
        val clipboard = tree.toolkit?.systemClipboard ?: return

        val data = StringSelection(tagPath.toStringFull())

        clipboard.setContents(data, data)
    }
}
