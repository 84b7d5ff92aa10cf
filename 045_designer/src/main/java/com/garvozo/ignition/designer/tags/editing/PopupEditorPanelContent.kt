package com.garvozo.ignition.designer.tags.editing

import com.garvozo.ignition.common.config.PropertyConfigurationController
import javax.swing.JPanel

/**
 * Places the popup's custom editor in its content panel, taking all the room.
 */
internal class PopupEditorPanelContent<T : PropertyConfigurationController>(
    private val popup: CustomEditorPopup<T>,
) : (JPanel) -> Unit {
    /**
     * push, grow lets the editor take all free room in both directions.
     */
    override fun invoke(panel: JPanel) {
        panel.add(popup.editor, "push, grow")
    }
}
