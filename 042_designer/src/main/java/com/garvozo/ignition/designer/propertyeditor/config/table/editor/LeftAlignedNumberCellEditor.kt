/*
 * A number cell editor that keeps the superclass editor component and left-aligns it when the
 * value being edited is a number.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.designer.util.NumberCellEditor
import java.awt.Component
import javax.swing.JFormattedTextField
import javax.swing.JTable
import javax.swing.SwingConstants

/**
 * A number cell editor that left-aligns numeric values.
 */
class LeftAlignedNumberCellEditor : NumberCellEditor() {
    override fun getTableCellEditorComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        row: Int,
        column: Int,
    ): Component? {
        return super.getTableCellEditorComponent(table, value, isSelected, row, column)
            .also {
                // Alignment changes only for Number values shown in a JFormattedTextField, and any
                // other value keeps the superclass alignment.
                if (value is Number) (it as? JFormattedTextField)?.horizontalAlignment = SwingConstants.LEFT
            }
    }
}
