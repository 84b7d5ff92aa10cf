/*
 * Menu action that opens the tag group editor for the frame's selected provider. It sets a fixed
 * command key and uses one localized text for both descriptions. It is disabled only when the
 * provider node's path has the client source.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.selectedProvider
import com.garvozo.ignition.designer.tags.taggroup.TagGroupEditorPanel

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class TagGroupEditAction(
    val frame: TagBrowserFrame,
    support: PropertyChangeSupport
) : TagAction(
    frame.context,
    BundleUtil.i18n("Actions.EditTagGroups.Name"),
    VectorIcons.get("scanclasses"),
    support
) {
    init {
        putValue(ACTION_COMMAND_KEY, "taggroup-edit-command")
        with(BundleUtil.i18n("Actions.EditTagGroups.Desc")) {
            putValue(SHORT_DESCRIPTION, this)
            putValue(LONG_DESCRIPTION, this)
        }
    }

    override fun actionPerformed(e: ActionEvent?) {
        // With no provider selected, nothing happens.
        frame.selectedProvider?.let {
            TagGroupEditorPanel.showEditor(context, it)
        }
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        // The node argument is ignored; a null provider node or path counts as not client, so the
        // action stays enabled.
        return !providerNode?.tagPath.isClient()
    }
}
