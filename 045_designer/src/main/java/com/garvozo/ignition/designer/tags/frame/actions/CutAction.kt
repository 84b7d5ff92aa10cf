/*
 * Forwards a cut request from the tag browser to the tree's own "cut" action, so both routes
 * behave the same. The action is enabled for any node except the provider node.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class CutAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        context = frame.context as DesignerContext,
        name = BundleUtil.i18n("Actions.Cut.Name"),
        icon = VectorIcons.get("cut"),
        support = support,
    ) {

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return node != providerNode
    }

    /**
     * The event is rebuilt with the tree as its source, keeping the id, command, time and
     * modifiers. If there is no tree or no "cut" entry, nothing happens.
     */
    override fun actionPerformed(e: ActionEvent) {
        val cutAction = tree?.actionMap
            ?.get("cut")
        val evt = ActionEvent(tree, e.id, e.actionCommand, e.`when`, e.modifiers)
        cutAction?.actionPerformed(evt)
    }
}
