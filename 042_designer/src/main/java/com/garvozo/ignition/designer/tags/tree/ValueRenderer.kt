/*
 * Renders a tag tree node's current value as a table cell. getTableCellRendererComponent gets a
 * component with its text from getRendererWithValue, then colors it by selection and quality. One
 * label and one checkbox are built once and reused for every cell, so each call overwrites the
 * text, selection and tooltip it relies on. Folders, Node objects, missing values and initial
 * values show as empty. Booleans show as a checkbox, datasets and arrays as size summaries, and
 * dates and numbers through patterns taken from displayFormat. The tooltip carries the quality.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.document.DocumentElement
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.node.FolderNode
import java.awt.Color
import java.awt.Component
import java.lang.reflect.Array
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import javax.swing.table.TableCellRenderer

/**
 * Handles formatting and display of the value of a tag in the Tag Browse tree. Takes account for the
 * displayFormat property in the configuration if set.
 */
class ValueRenderer(val context: DesignerContext) : TableCellRenderer {

    /**
     * Colors are looked up by string key. A missing key, or a UIManager key the look and feel
     * lacks, gives null, and Swing then takes the color from the parent.
     */
    val colors = mapOf(
        "bad" to IgnitionLookAndFeel.Colors.IconNegative,
        "pending" to Color(0x39C16C),
        "default" to UIManager.getColor("Tree.textForeground"),
        "selected" to UIManager.getColor("Tree.selectionForeground"),
        "background" to UIManager.getColor("Tree.textBackground"),
        "background-selected" to UIManager.getColor("Tree.selectionBackground")
    )

    /**
     * This is the fallback number pattern. For dates it also marks an unset displayFormat, so a
     * tag left at the default number format still shows dates as "yyyy-MM-dd h:mm:ss a".
     */
    private val defNumPattern = WellKnownTagProps.FormatString.defaultValue as String
    private val defDatePattern = "yyyy-MM-dd h:mm:ss a"

    /**
     * Both formatters are shared by all cells, and a pattern is applied before every format call
     * so that one cell's pattern never carries into the next.
     */
    val numberFormat = DecimalFormat()
    val dateFormat = SimpleDateFormat()

    /**
     * The label is opaque so the background set per cell is painted. Its text is right-aligned,
     * with a 5-pixel right inset.
     */
    val valueRenderer = JLabel().apply {
        isOpaque = true
        horizontalAlignment = SwingConstants.RIGHT
        border = EmptyBorder(0, 0, 0, 5)
    }

    val booleanRenderer = JCheckBox().apply {
        isOpaque = true
        horizontalAlignment = SwingConstants.RIGHT
        border = EmptyBorder(0, 0, 0, 5)
    }

    /**
     * The cell value arrives as node. Anything that is not a BrowseTreeNode becomes null and
     * renders as an empty label.
     */
    override fun getTableCellRendererComponent(
        table: JTable,
        node: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
    ): Component {
        val renderer = getRendererWithValue(node as? BrowseTreeNode)

        val qv = (node as? ValueNode)?.value

        // Selection is checked first, so a selected row hides quality coloring. Bad or error
        // quality is checked before a pending write.
        renderer.foreground = if (isSelected) {
            colors["selected"]
        } else if (qv?.quality?.isBadOrError == true) {
            colors["bad"]
        } else if (qv?.quality == QualityCode.Good_WritePending) {
            colors["pending"]
        } else {
            colors["default"]
        }

        renderer.background = colors[TagIcons.selectedIf("background", isSelected)]

        return renderer
    }

    /**
     * Tooltips are cleared first because the components are shared. The null-node path returns
     * before the closing also block, so its tooltip stays null.
     */
    private fun getRendererWithValue(node: BrowseTreeNode?): JComponent {
        booleanRenderer.toolTipText = null
        valueRenderer.toolTipText = null

        // Don't show any information if the node is null
        if (node == null) {
            valueRenderer.text = ""
            return valueRenderer
        }

        val info = node.info

        // We're only interested in the value if the node is relevant for the value (i.e. a tag node)
        val qv = if (node is ValueNode && node.isValueRelevant) node.value else null

        // Store if the quality is not good here to use in the following checks
        val badQuality = qv?.quality?.isNotGood ?: false

        // badQuality is computed before this check so that the value branches below can pass it to
        // italicizeIf.
        return (if (qv == null || node is FolderNode || info?.objectType == TagObjectType.Node ||
            qv.quality == QualityCode.Uncertain_InitialValue
        ) {
            valueRenderer.text = ""
            valueRenderer
        } else {
            when (val value = qv.value) {
                // A null value shows the quality name when quality is not good, the literal "null"
                // when good, and nothing otherwise.
                null -> if (badQuality) {
                    valueRenderer.text = italicizeIf(qv.quality.name, true)
                    valueRenderer
                } else if (qv.quality.isGood) {
                    valueRenderer.text = "null"
                    valueRenderer
                } else {
                    valueRenderer.text = ""
                    valueRenderer
                }
                is Boolean -> {
                    booleanRenderer.isSelected = value
                    booleanRenderer
                }
                is Dataset -> {
                    // For 10 rows and 3 columns this gives "Dataset [10R x 3C]".
                    val dsDesc = "Dataset " + String.format(
                        "[%dR x %dC]",
                        value.rowCount,
                        value.columnCount
                    )
                    valueRenderer.text = italicizeIf(dsDesc, badQuality)
                    valueRenderer
                }
                else -> if (value.javaClass.isArray) {
                    // The reflective length also covers primitive arrays: an int[5] gives
                    // "Array[5]".
                    val arrDesc = "Array[" + Array.getLength(value) + "]"
                    valueRenderer.text = italicizeIf(arrDesc, badQuality)
                    valueRenderer
                } else if (value is Date) {
                    // A blank displayFormat, or one equal to the default number pattern, falls
                    // back to the date pattern.
                    val pattern = info?.displayFormat?.let {
                        if (it.isNotBlank() && defNumPattern != it) it else defDatePattern
                    } ?: defDatePattern

                    // applyPattern throws on an invalid pattern, so a bad displayFormat still
                    // renders with the default.
                    try {
                        dateFormat.applyPattern(pattern)
                    } catch (e: Exception) {
                        dateFormat.applyPattern(defDatePattern)
                    }
                    valueRenderer.text = italicizeIf(dateFormat.format(TypeUtilities.toDate(value)), badQuality)
                    valueRenderer
                } else if (TypeUtilities.isNumber(value.javaClass)) {
                    // Unlike dates, any non-blank displayFormat is used here, including the
                    // default number pattern.
                    val pattern = info?.displayFormat?.let {
                        if (it.isNotBlank()) it else defNumPattern
                    } ?: defNumPattern

                    try {
                        numberFormat.applyPattern(pattern)
                    } catch (e: Exception) {
                        numberFormat.applyPattern(defNumPattern)
                    }
                    // With the pattern "#,##0.00", the value 1234.5 becomes "1,234.50".
                    valueRenderer.text = italicizeIf(numberFormat.format(value), badQuality)
                    valueRenderer
                } else if (value is DocumentElement) {
                    val docDesc = value.toStringNoIndent()
                    valueRenderer.text = italicizeIf(docDesc, badQuality)
                    valueRenderer
                } else {
                    valueRenderer.text = italicizeIf(value.toString(), badQuality)
                    valueRenderer
                }
            }
        }).also {
            // The tooltip is set only on the component being returned, using the quality's
            // toString, or null when there is no relevant value.
            it.toolTipText = qv?.quality?.toString()
        }
    }
}
