/*
 * Opens a raw tag editor for the single tag selected in the tag browser tree, and enables itself
 * only when that node passes canEdit and its path is not a client path.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.tags.editing.RawTagEditorDialog
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class EditRawAction(frame: TagBrowserFrame, support: PropertyChangeSupport) : TagAction(
    context = frame.context,
    name = BundleUtil.i18n("Actions.EditTagsRaw.Name"),
    icon = IconUtil.getRootIcon("tags/edit-icon.png"),
    support = support,
) {
    override fun actionPerformed(e: ActionEvent?) {
        val last = tree?.lastSelectedPathComponent as BrowseTreeNode

        if (canEdit(last)) {
            // A node without a tag path leaves the dialog closed.
            last.tagPath?.let { editor.editTag(it) }
        }
    }

    /**
     * Created on first use and then reused for every later edit.
     */
    val editor: RawTagEditorDialog by lazy { RawTagEditorDialog(context) }

    override fun maxSelectionCount(): Int = 1

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean =
        canEdit(node) && node?.tagPath?.isClient?.not() ?: false
}
