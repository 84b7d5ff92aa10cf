package com.garvozo.ignition.designer.tags.editing.dialog.component

import javax.swing.JPanel
import javax.swing.text.JTextComponent

/**
 * Fills the edit row of a text property editor with its text component, which takes all the room.
 */
internal class TextEditPanelContent<T : JTextComponent>(
    private val editor: T,
    @Suppress("unused") private val owner: TextPropertyEditor<T>,
) : (JPanel) -> Unit {
    /**
     * A Swing component has one parent, so adding the editor here takes it out of any panel that
     * held it.
     */
    override fun invoke(panel: JPanel) {
        panel.add(editor, "push, grow")
    }
}
