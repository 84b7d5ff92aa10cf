/*
 * An action that opens the tag diagnostics dialog for the node's tag path. shouldBeEnabled rejects
 * a null node, provider, tag model and unknown nodes, and any node whose path is a client tag.
 * maxSelectionCount reports a limit of one node. The node that actionPerformed reads comes from
 * TagAction.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.TagDiagnosticsDialog

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class ViewTagDiagnosticsAction(
    private val frame: TagBrowserFrame,
    support: PropertyChangeSupport,
) : TagAction(
    context = frame.context,
    name = "Actions.ViewTagDiagnostics.Name".i18n,
    icon = VectorIcons.get("diagnostics"),
    support = support
) {

    override fun actionPerformed(e: ActionEvent?) {
        // If there is no node or the node has no tag path, nothing opens.
        node?.tagPath?.let { path ->
            TagDiagnosticsDialog.show(frame.context, path)
        }
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        if (node == null) return false

        val isIgnoredNode = node.tagType == TagObjectType.Provider ||
            node.tagType == TagObjectType.TagModel ||
            node.tagType == TagObjectType.Unknown

        // A node without a tag path counts as not client, so only its type decides whether the
        // action is enabled.
        val isClientTag = node.tagPath?.isClient ?: false

        return !isIgnoredNode && !isClientTag
    }

    override fun maxSelectionCount() = 1
}
