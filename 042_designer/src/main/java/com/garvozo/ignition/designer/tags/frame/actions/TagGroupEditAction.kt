/*
 * Action that opens the tag group editor for the frame's selected provider, with its localized
 * name, icon and descriptions set when it is built.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.taggroup.TagGroupEditorPanel

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

import javax.swing.Action

class TagGroupEditAction(val frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(frame.context, BundleUtil.i18n("Actions.EditTagGroups.Name"), VectorIcons.get("scanclasses"), support) {

    init {
        putValue(Action.ACTION_COMMAND_KEY, "taggroup-edit-command")
        val desc = BundleUtil.i18n("Actions.EditTagGroups.Desc")
        putValue(Action.SHORT_DESCRIPTION, desc)
        putValue(Action.LONG_DESCRIPTION, desc)
    }

    override fun actionPerformed(e: ActionEvent?) {
        // Does nothing when the frame has no selected provider.
        frame.getSelectedProvider()?.let {
            TagGroupEditorPanel.showEditor(context, it)
        }
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        // The node argument is ignored; the action is disabled while the provider node's tag path
        // is a client path.
        return !providerNode?.tagPath.isClient
    }
}
