/*
 * Edits an integer RGB table cell with a compact color dropdown and a reset button. When editing
 * starts, the cell value goes through currentHex, which derives currentColor for the dropdown. The
 * editor listens to the dropdown's model: it writes colors into the table model while a pick is in
 * progress and ends editing on any other change.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.gui.IconButton
import com.garvozo.ignition.client.util.gui.color.ColorEditor
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.ext.x
import com.garvozo.ignition.designer.propertyeditor.config.table.editor.ParentConfigEditor
import java.awt.Color
import java.awt.Component
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.JTable
import javax.swing.event.ChangeEvent
import kotlin.properties.Delegates

class HexColorEditor(
    clearPropHandler: ParentConfigEditor<*>?
) : ColorEditor.ColorTableCellEditor() {

    /**
     * Only an Int value becomes a color: 0xFF0000 gives red, while null or any other type falls
     * back to the default icon color. An equal value leaves currentColor unchanged.
     */
    var currentHex by Delegates.observable<Any?>(null) { _, old, new ->
        if (old != new) {
            currentColor = (new as? Int)?.let { Color(it) } ?: IgnitionLookAndFeel.Colors.IconDefault
        }
    }

    var currentColor: Color = IgnitionLookAndFeel.Colors.IconDefault

    init {
        this.selectedBackground = this.unselectedBackground

        this.editor = SimpleColorEditor().apply {
            maximumSize = x(60, 16)
            // Registering here is what makes stateChanged below run on every change to the model.
            model.addChangeListener(this@HexColorEditor)
            add(Box.createHorizontalStrut(4))
            add(
                ClearPropButton(clearPropHandler)
            )
        }


    }

    override fun getTableCellEditorComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        row: Int,
        column: Int
    ): Component {
        val comp = super.getTableCellEditorComponent(table, value, isSelected, row, column)

        currentHex = value

        editor.selectedColor = currentColor

        return comp
    }

    /**
     * Returns the picked color as an RGB int, or 0 when the parent's value is not a Color.
     */
    override fun getCellEditorValue(): Int = (super.getCellEditorValue() as? Color)?.rgb ?: 0

    override fun stateChanged(e: ChangeEvent?) {
        // Changes made during a pick are written live to the table model; a settled change commits
        // the value and ends editing.
        if (editor.isChanging) {
            tableModel.setValueAt(editor.selectedColor.rgb, row, col)
        } else {
            stopCellEditing()
        }
    }

    private class ClearPropButton(
        val propHandler: ParentConfigEditor<*>?
    ) : IconButton(VectorIcons.get("disabled"), "tags.editing.prop.typeColor.reset") {

        override fun onPress(e: MouseEvent?) {
            // With no handler, the button does nothing.
            propHandler?.clearProperty(WellKnownTagProps.TypeColor)
        }
    }

    private class SimpleColorEditor : ColorEditor() {

        private val fixedSize = x(43, 16)

        init {
            background = IgnitionLookAndFeel.Colors.Base000
        }

        override fun initComponents() {
            super.initComponents()
            dropdownButton.apply {
                maximumSize = fixedSize
                preferredSize = fixedSize
                minimumSize = fixedSize
            }

            // Drops every child built by the parent, so the dropdown button is the only one shown.
            removeAll()

            add(dropdownButton)
        }

        override fun initPopup() {
            super.initPopup()

            // Replaces the default popup binding with one that opens the picker popup from the
            // dropdown button.
            dropdownButtonHelper.unbind()

            JPopupMenuHelper.bind(dropdownButton, pickerPopup)
        }

    }
}
