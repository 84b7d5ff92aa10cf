/*
 * Edits a table cell that holds a color as an integer RGB value. When editing starts, the cell's
 * value becomes a Color and is pushed into a compact picker. Changes made while the user is still
 * adjusting are written to the table model. Editing stops once adjusting ends, and the result is
 * returned as an ARGB int. A clear button beside the picker asks the parent config editor to drop
 * the type color property.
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

class HexColorEditor(clearPropHandler: ParentConfigEditor<*>?) : ColorEditor.ColorTableCellEditor() {
    /**
     * Any value other than an Int, including null, falls back to the look-and-feel default icon
     * color. The update runs only when the new value differs from the old one.
     */
    var currentHex: Any? by Delegates.observable(null) { _, oldVal, newVal ->
        if (oldVal != newVal) {
            currentColor = (newVal as? Int)?.let { Color(it) } ?: IgnitionLookAndFeel.Colors.IconDefault
        }
    }
    var currentColor: Color = IgnitionLookAndFeel.Colors.IconDefault

    override fun getTableCellEditorComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        row: Int,
        column: Int,
    ): Component =
        super.getTableCellEditorComponent(table, value, isSelected, row, column)
            .also {
                currentHex = value
                // This runs after currentHex is set, so the picker shows this cell's color rather
                // than the previous cell's.
                editor.selectedColor = currentColor
            }

    override fun getCellEditorValue(): Int {
        val cellEditorValue = super.getCellEditorValue()
        // Returns the picker's color as an ARGB int. Anything that is not a Color yields 0.
        return (cellEditorValue as? Color)?.run(Color::getRGB) ?: 0
    }

    // called from the internal color editor when its value changes via user action
    override fun stateChanged(e: ChangeEvent?) {
        // While the user is still adjusting, each intermediate color goes straight into the model
        // at the edited cell. Once adjusting ends, the edit is committed.
        if (editor.isChanging) {
            tableModel.setValueAt(editor.selectedColor.rgb, row, col)
        } else {
            stopCellEditing()
        }
    }

    init {
        selectedBackground = unselectedBackground // selected cells use the unselected background

        val editor = SimpleColorEditor().apply {
            maximumSize = x(60, 16)
            // Registering this editor as a listener is what routes picker changes into
            // stateChanged.
            model.addChangeListener(this@HexColorEditor)
            add(Box.createHorizontalStrut(4))
            add(ClearPropButton(clearPropHandler))
        }

        this.editor = editor
    }

    private class SimpleColorEditor : ColorEditor() {
        init {
            background = IgnitionLookAndFeel.Colors.Base000
        }

        private val fixedSize = x(43, 16)

        override fun initComponents() {
            super.initComponents()
            dropdownButton.run {
                maximumSize = fixedSize
                preferredSize = fixedSize
                minimumSize = fixedSize
            }
            // Only the fixed-size dropdown button is kept in the panel.
            removeAll()
            add(dropdownButton)
        }

        override fun initPopup() {
            super.initPopup()
            // The default popup binding is removed so that the JPopupMenuHelper binding on the
            // same button is the only one.
            dropdownButtonHelper.unbind()

            JPopupMenuHelper.bind(dropdownButton, pickerPopup)
        }
    }

    private class ClearPropButton(val propHandler: ParentConfigEditor<*>?) :
        IconButton(VectorIcons.get("disabled"), "tags.editing.prop.typeColor.reset") {

        override fun onPress(e: MouseEvent?) {
            // With no handler, pressing the button does nothing.
            propHandler?.clearProperty(WellKnownTagProps.TypeColor)
        }
    }
}
