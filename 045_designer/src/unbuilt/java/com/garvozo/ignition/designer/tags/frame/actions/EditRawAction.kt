/*
 * Opens a raw editor dialog for one selected tag. The dialog is created on first use and then
 * reused. The action is enabled only when canEdit accepts the node and isClient rejects its path,
 * and maxSelectionCount limits it to a single selection.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.gui.IconUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.RawTagEditorDialog
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class EditRawAction internal constructor(
    frame: TagBrowserFrame,
    support: PropertyChangeSupport,
) : TagAction(
    context = frame.context as DesignerContext,
    name = BundleUtil.i18n("Actions.EditTagsRaw.Name"),
    icon = IconUtil.getRootIcon("tags/edit-icon.png"),
    support = support,
) {

    /**
     * The dialog is built on first access and kept, so every later edit shares this one instance.
     */
    val editor: RawTagEditorDialog by lazy {
        RawTagEditorDialog(context)
    }

    override fun actionPerformed(e: ActionEvent?) {
        // Reads the tree's last selected node directly rather than the node property, and checks
        // canEdit again before editing.
        val node = tree?.lastSelectedPathComponent as BrowseTreeNode

        if (canEdit(node)) {
            node.tagPath?.let(editor::editTag)
        }
    }

    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {

        if (canEdit(node)) {
            // A node without a tag path disables the action.
            return node?.tagPath?.let { path: TagPath ->
                !isClient(path)
            } ?: false
        }

        return false
    }

    override fun maxSelectionCount(): Int {
        return 1
    }
}
