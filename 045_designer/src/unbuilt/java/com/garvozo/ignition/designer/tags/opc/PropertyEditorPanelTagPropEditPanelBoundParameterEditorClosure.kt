/*
 * Swing action that pops up the bound parameter editor's paramMenu beside the component that fired
 * the event.
 */
package com.garvozo.ignition.designer.tags.opc

import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Icon

class PropertyEditorPanelTagPropEditPanelBoundParameterEditorClosure(
    private val editor: PropertyEditorPanel.TagPropEditPanel.BoundParameterEditor,
    name: String,
    icon: Icon,
) : AbstractAction(name, icon) {
    override fun actionPerformed(e: ActionEvent) {
        val paramMenu = editor.paramMenu
        // The offsets are relative to the source: 16 pixels right of its left edge, level with its
        // top.
        paramMenu.show(
            e.source as Component,
            16,
            0,
        )
    }
}
