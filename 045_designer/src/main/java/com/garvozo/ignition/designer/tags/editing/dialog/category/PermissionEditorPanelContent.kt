package com.garvozo.ignition.designer.tags.editing.dialog.category

import javax.swing.JPanel

/**
 * Places the permission editor of a permission panel in its edit row, taking all the room.
 */
internal class PermissionEditorPanelContent(
    private val permissionPanel: SecurityCategoryPanel.PermissionPanel,
) : (JPanel) -> Unit {
    /**
     * A Swing component has one parent, so adding it here takes it out of any panel that held it.
     */
    override fun invoke(panel: JPanel) {
        panel.add(permissionPanel.editComponent, "push, grow")
    }
}
