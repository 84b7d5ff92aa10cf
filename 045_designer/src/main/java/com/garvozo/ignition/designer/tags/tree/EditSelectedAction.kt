package com.garvozo.ignition.designer.tags.tree

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Icon

/**
 * Opens the property editor for the selected staged nodes.
 */
internal class EditSelectedAction(
    private val menu: StagingTreePanel.RightClickMenu,
    name: String?,
    icon: Icon?,
) : AbstractAction(name, icon) {
    override fun actionPerformed(e: ActionEvent?) {
        // The event may be null and is not read; the menu acts on its own selection.
        menu.onEditSelected()
    }
}
