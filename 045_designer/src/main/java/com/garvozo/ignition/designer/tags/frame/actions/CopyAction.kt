/*
 * Forwards a copy request to the "copy" entry in the tree's action map. It rebuilds the event with
 * the tree as its source while keeping the id, command, time and modifiers. If there is no tree or
 * no such action, nothing happens.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

/**
 * Copies the selection by delegating to the tree's own copy action.
 */
class CopyAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        frame.context as DesignerContext,
        BundleUtil.i18n("Actions.Copy.Name"),
        VectorIcons.get("copy"),
        support
    ) {
    override fun actionPerformed(e: ActionEvent) {
        val action = tree?.actionMap?.get("copy")
        val event = ActionEvent(tree, e.id, e.actionCommand, e.`when`, e.modifiers)
        action?.actionPerformed(event)
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        // Enabled for any node except the provider node itself, including a null node when a
        // provider node exists.
        return node != providerNode
    }
}
