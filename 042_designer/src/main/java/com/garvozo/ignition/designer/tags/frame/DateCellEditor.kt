/*
 * Fills the editor with the node's value formatted by its display format, or by the default
 * pattern when that format is blank, and parses the edited text back with the same pattern.
 * getTableCellEditorComponent has to run before getCellEditorValue, because it stores the pattern
 * in the datePattern field that parsing reuses.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo

import java.awt.Component
import java.text.ParseException
import java.text.SimpleDateFormat

import javax.swing.DefaultCellEditor
import javax.swing.JTable
import javax.swing.JTextField

/**
 * Cell editor used by the Tag Browser table to edit date values.
 */
internal class DateCellEditor : DefaultCellEditor(JTextField()) {
    private val defDatePattern = "yyyy-MM-dd h:mm:ss a"
    /**
     * Holds the pattern from the last edited node that had a value; non-value nodes and null
     * values return early and leave it unchanged.
     */
    private var datePattern = defDatePattern

    override fun getCellEditorValue(): Any {
        val dateString = (editorComponent as JTextField).text
        // When parsing fails, the caller gets the raw text as a String rather than a Date.
        return try {
            val formatDate = SimpleDateFormat(datePattern)
            formatDate.parse(dateString)
        } catch (pe: ParseException) {
            // Return the unparsed string.
            dateString
        } catch (iae: IllegalArgumentException) {
            // The pattern is not valid; return the unparsed string.
            dateString
        }
    }

    override fun getTableCellEditorComponent(
        table: JTable?,
        node: Any?,
        isSelected: Boolean,
        row: Int,
        column: Int
    ): Component {
        val dateText =
            super.getTableCellEditorComponent(table, node, isSelected, row, column) as JTextField
        dateText.text = getFormattedDate((node as? BrowseTreeNode))
        return dateText
    }

    private fun getFormattedDate(node: BrowseTreeNode?): String {
        // A node that is not a ValueNode, or that has no value, shows an empty field.
        val valueNode: ValueNode = (node as? ValueNode) ?: return ""

        val value: QualifiedValue = valueNode.value ?: return ""

        val formatter = SimpleDateFormat()
        val info: NodeBrowseInfo? = node?.info
        val displayFormat = info?.displayFormat
        this.datePattern =
            if (displayFormat.isNullOrBlank()) {
                defDatePattern
            } else {
                displayFormat
            }

        // applyPattern throws on an invalid pattern, and formatting then uses the default. The
        // field still holds the invalid format, which is why getCellEditorValue also catches
        // IllegalArgumentException.
        try {
            formatter.applyPattern(this.datePattern)
        } catch (e: Exception) {
            formatter.applyPattern(this.defDatePattern)
        }

        return formatter.format(TypeUtilities.toDate(value.value))
    }
}
