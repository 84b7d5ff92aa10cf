/*
 * Number cell editor whose field is left-aligned, but only when the edited value is a Number and
 * the base editor's component is a JFormattedTextField; otherwise the base alignment is kept.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.designer.util.NumberCellEditor

import java.awt.Component

import javax.swing.JFormattedTextField
import javax.swing.JTable
import javax.swing.SwingConstants

class LeftAlignedNumberCellEditor : NumberCellEditor() {

    override fun getTableCellEditorComponent(table: JTable?, value: Any?, isSelected: Boolean, row: Int,
                                             column: Int): Component? {
        return super.getTableCellEditorComponent(table, value, isSelected, row, column).also {
            if (value is Number) {
                (it as? JFormattedTextField)?.horizontalAlignment = SwingConstants.LEFT
            }
        }
    }
}
