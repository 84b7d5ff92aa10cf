/*
 * Pastes into the tag tree in one of two ways. When no selected node stands in for the target, the
 * system clipboard contents go to the frame's edit handler. Otherwise the tree's own paste action
 * runs.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class PasteAction(val frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(frame.context as DesignerContext, i18n("Actions.Paste.Name"), VectorIcons.get("paste"), support) {

    override fun actionPerformed(e: ActionEvent) {
        // node falls back to the tree root when the selection is empty, over the limit or
        // rejected, so this branch covers those cases as well as a selected root.
        if (node == providerNode) {
            tree?.toolkit?.systemClipboard?.let { clipboard ->
                frame.editActionHandler.doPaste(clipboard.getContents(null))
            }
        } else {
            val pasteAction = tree?.actionMap?.get("paste")
            // The event is rebuilt so that the tree's paste handler receives the tree as its
            // source rather than this action's source.
            val evt = ActionEvent(tree, e.id, e.actionCommand, e.`when`, e.modifiers)
            pasteAction?.actionPerformed(evt)
        }
    }
}
