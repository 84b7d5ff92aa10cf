/*
 * Serves a fixed list of tag references as a read-only Swing table model, with one row per
 * reference and one column per ReferenceTableColumns constant. Cell values, column classes and
 * header titles all come from that enum.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import javax.swing.table.AbstractTableModel

internal class ReferenceTableModel(val references: List<TagReference>) : AbstractTableModel() {

    override fun getRowCount(): Int = references.size

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        // A row index outside the list, negative ones included, yields null instead of throwing.
        return references.getOrNull(rowIndex)?.let {
            ReferenceTableColumns[columnIndex].getValue(it)
        }
    }

    override fun getColumnCount(): Int = ReferenceTableColumns.size

    override fun getColumnClass(colIndex: Int): Class<*> = ReferenceTableColumns[colIndex].clazz

    override fun getColumnName(colIndex: Int): String = ReferenceTableColumns[colIndex].title
}
