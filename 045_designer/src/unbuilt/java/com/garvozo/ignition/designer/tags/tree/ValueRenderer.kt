/*
 * Renders the value column of a tag browse table, drawing each cell with one of two reused Swing
 * components: a right-aligned label for text, or a checkbox for Boolean values.
 * getTableCellRendererComponent asks getRendererWithValue to choose the component and fill in its
 * text, checked state and tooltip from the node's qualified value, then colors it by selection and
 * quality. Both components and both formatters are fields shared by every cell, so each call must
 * overwrite any state it sets, such as tooltips and format patterns.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.tags.tree.node.ValueNode
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.node.FolderNode

import java.awt.Color
import java.awt.Component
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import javax.swing.table.TableCellRenderer

class ValueRenderer(val context: DesignerContext) : TableCellRenderer {

    /**
     * Foreground and background colors looked up by key. Most come from the current UIManager
     * theme when the renderer is built.
     */
    val colors: Map<String, Color> = mapOf(
        "bad" to IgnitionLookAndFeel.Colors.IconNegative,
        "pending" to java.awt.Color(0x39C16C),
        "default" to UIManager.getColor("Tree.textForeground"),
        "selected" to UIManager.getColor("Tree.selectionForeground"),
        "background" to UIManager.getColor("Tree.textBackground"),
        "background-selected" to UIManager.getColor("Tree.selectionBackground")
    )

    /**
     * The tag format string's default. Numbers fall back to it, and date tags use it to detect a
     * format that was never changed.
     */
    private val defNumPattern: String? = WellKnownTagProps.FormatString.defaultValue as String?
    private val defDatePattern = "yyyy-MM-dd h:mm:ss a"

    /**
     * Shared formatters. A pattern is applied to them on every number or date cell, so no earlier
     * cell's pattern carries over.
     */
    val numberFormat: DecimalFormat = DecimalFormat()
    val dateFormat: SimpleDateFormat = SimpleDateFormat()

    val valueRenderer = JLabel().apply {
        // Opaque so the background color set per cell is actually painted.
        isOpaque = true
        horizontalAlignment = JLabel.RIGHT
        border = EmptyBorder(0, 0, 0, 5)
    }

    val booleanRenderer = JCheckBox().apply {
        isOpaque = true
        horizontalAlignment = JCheckBox.RIGHT
        border = EmptyBorder(0, 0, 0, 5)
    }

    override fun getTableCellRendererComponent(
        table: JTable,
        node: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
    ): Component {
        val renderer = getRendererWithValue(node as? BrowseTreeNode)

        // Selection takes precedence over quality, and bad or error quality is checked before
        // write-pending. Quality is read from any ValueNode, even one whose value is hidden.
        val fg = node.let { it as? ValueNode }?.value?.quality.let {
            if (isSelected) {
                colors["selected"]
            } else if (it != null && it.isBadOrError) {
                colors["bad"]
            } else if (it == QualityCode.Good_WritePending) {
                colors["pending"]
            } else {
                colors["default"]
            }
        }
        // The key comes from TagIcons.selectedIf, so the color changes with the selection state.
        val bg = colors[TagIcons.selectedIf("background", isSelected)]

        renderer.foreground = fg
        renderer.background = bg

        return renderer
    }

    /**
     * Picks the renderer for the given node and fills it with the node's current value.
     */
    private fun getRendererWithValue(node: BrowseTreeNode?): JComponent {
        // Both components are reused across cells, so a tooltip left from the previous cell must
        // be cleared first.
        booleanRenderer.toolTipText = null
        valueRenderer.toolTipText = null

        if (node == null) {
            return valueRenderer.apply {
                text = ""
            }
        }

        val info: NodeBrowseInfo? = node.info

        // A value is shown only when the node marks it as relevant. Otherwise qv stays null and
        // the cell is blank.
        val qv = if (node is ValueNode && node.isValueRelevant) {
            node.value
        } else {
            null
        }

        val notGood = qv?.quality?.isNotGood ?: false

        // Folders, Node object types, missing values and the Uncertain_InitialValue quality all
        // render as an empty cell.
        val renderer =
            if (qv == null || node is FolderNode || info?.objectType == TagObjectType.Node || qv.quality == QualityCode.Uncertain_InitialValue) {
                valueRenderer.apply {
                    text = ""
                }
            } else if (qv.value == null && notGood) {
                valueRenderer.apply {
                    text = italicizeIf(qv.quality.name, true)
                }
            } else if (qv.value == null && qv.quality.isGood) {
                valueRenderer.apply {
                    text = "null"
                }
            } else if (qv.value is Boolean) {
                (qv.value as Boolean).let {
                    booleanRenderer.apply {
                        isSelected = it
                    }
                }
            } else if (Dataset::class.java.isAssignableFrom(qv.value!!::class.java)) {
                val dataset = qv.value as Dataset
                valueRenderer.apply {
                    text = italicizeIf("Dataset [${dataset.rowCount}R x ${dataset.columnCount}C]", notGood)
                }
            } else if (qv.value!!::class.java.isArray) {

                valueRenderer.apply {
                    text = italicizeIf("Array[${java.lang.reflect.Array.getLength(qv.value)}]", notGood)
                }
            } else if (qv.value is Date) {
                val displayFormat = info?.displayFormat.let {
                    // If the format equals the default number pattern, it was never set for dates,
                    // so the date default is used instead.
                    if (it.isNullOrBlank() || it == defNumPattern)
                        defDatePattern
                    else
                        it
                }

                try {
                    // applyPattern throws on a malformed pattern, so the default date pattern is
                    // used instead.
                    dateFormat.applyPattern(displayFormat)
                } catch (e: Exception) {
                    dateFormat.applyPattern(defDatePattern)
                }

                dateFormat.format(TypeUtilities.toDate(qv.value)).let {
                    valueRenderer.apply {
                        text = italicizeIf(it, notGood)
                    }
                }
            } else if (TypeUtilities.isNumber(qv.value!!::class.java)) {
                val displayFormat = info?.displayFormat.let {
                    if (it.isNullOrBlank())
                        defNumPattern
                    else
                        it
                }

                try {
                    numberFormat.applyPattern(displayFormat)
                } catch (e: Exception) {
                    numberFormat.applyPattern(defNumPattern)
                }

                numberFormat.format(qv.value).let {
                    valueRenderer.apply {
                        text = italicizeIf(it, notGood)
                    }
                }
            } else {
                valueRenderer.apply {
                    text = italicizeIf(qv!!.value.toString(), notGood)
                }
            }

        // The tooltip always holds the quality's text. It is null when no value is shown.
        renderer.toolTipText = qv?.quality?.toString()
        return renderer
    }
}
