package com.garvozo.ignition.designer.tags.tree

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Icon

/**
 * Renames the selected staged node in place, through the tree's cell editor.
 */
internal class RenameSelectedAction(
    private val menu: StagingTreePanel.RightClickMenu,
    name: String?,
    icon: Icon?,
) : AbstractAction(name, icon) {
    /**
     * Does nothing when the tree has no selection. With several rows selected, only the first
     * selected path is edited.
     */
    override fun actionPerformed(e: ActionEvent?) {
        // Editing starts on the selected row, which the menu made the only selection.
        menu.tree.selectionPath?.let { menu.tree.startEditingAtPath(it) }
    }
}
