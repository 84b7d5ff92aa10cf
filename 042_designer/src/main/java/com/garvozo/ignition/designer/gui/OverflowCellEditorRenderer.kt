/*
 * Renders and edits table cells as a label that fills the column, and adds a popup button at the
 * right edge when the text is wider than the column. Renderer and editor calls share one panel,
 * label and button, so each call resets the button, size and colours before returning the panel.
 * The editor call stores the cell value for getCellEditorValue and passes it to the button. The
 * button's popup shows the full text in a read-only, wrapping text area.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.x
import com.jidesoft.popup.JidePopup
import net.miginfocom.swing.MigLayout
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.AbstractCellEditor
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

internal class OverflowCellEditorRenderer : AbstractCellEditor(), TableCellRenderer, TableCellEditor {

    private val comp = JPanel(BorderLayout())
    private val label = JLabel()
    private val overflowButton = OverflowPopup()
    private var editorValue: Any? = null

    init {
        comp.add(label, BorderLayout.CENTER)
    }

    override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        return getComponent(table, value, isSelected, column)
    }

    override fun getTableCellEditorComponent(table: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
        editorValue = value
        overflowButton.value = value
        return getComponent(table, value, true, column)
    }

    private fun getComponent(table: JTable, value: Any?, isSelected: Boolean, column: Int): Component {
        // The panel is reused, so the button from an earlier call is removed first and is added
        // back below only if this value overflows.
        comp.remove(overflowButton)

        val col = table.columnModel.getColumn(column)

        comp.preferredSize = x(col.width, comp.preferredSize.height)
        label.text = value?.toString() ?: ""

        val fg = if (isSelected) table.selectionForeground else table.foreground
        comp.foreground = fg
        label.foreground = fg

        val bg = if (isSelected) table.selectionBackground else table.background
        comp.background = bg
        label.background = bg

        // For example, a 60-pixel column whose label needs 80 pixels gets the button, while a
        // label exactly 60 pixels wide does not.
        if (label.preferredSize.width > col.width) {
            comp.add(overflowButton, BorderLayout.EAST)
            overflowButton.updateSelected(isSelected)
        }

        return comp
    }

    override fun getCellEditorValue() = editorValue

    private class OverflowPopup : AbstractJidePopupButton(TEXT_OVERFLOW_ICON) {
        init {
            toolTipText = getI18n("words.details")
            isRolloverEnabled = false
        }

        var value: Any? = null

        override fun initPopup(popup: JidePopup) {
            OverflowPanel(popup)
        }

        fun updateSelected(isSelected: Boolean) {
            icon = if (isSelected) TEXT_OVERFLOW_ICON_SEL else TEXT_OVERFLOW_ICON
        }

        private inner class OverflowPanel(popup: JidePopup) : JPanel(MigLayout("ins 16, fill")) {

            val textArea = JTextArea().apply {
                wrapStyleWord = true
                lineWrap = true
                isEditable = false
                // Reads the value from the last editor call when the popup panel is built, and a
                // null value shows the text "null".
                text = this@OverflowPopup.value.toString()
            }

            init {
                preferredSize = x(300, 300)

                add(JScrollPane(textArea), "push, grow")

                popup.contentPane = this
                popup.defaultFocusComponent = textArea
            }
        }
    }
}
