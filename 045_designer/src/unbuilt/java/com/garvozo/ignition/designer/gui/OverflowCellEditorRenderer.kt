/*
 * Shows and edits plain-text cells with one shared panel whose label holds the value. The panel
 * gains an overflow button only when the text is wider than its column. The renderer and the
 * editor both go through getComponent, which resets the reused panel for each cell. The editor
 * only records the value, so the button's popup can show it and getCellEditorValue returns it
 * unchanged.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.ext.x
import com.jidesoft.popup.JidePopup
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
import net.miginfocom.swing.MigLayout

/**
 * A cell editor and renderer that can fit small amounts of very simple text - if the text exceeds the
 * width of the cell though, a small icon button is locked to the right hand side of the cell. Clicking the
 * button shows a popup containing a TextArea with all of the text wrapped within it.
 */
class OverflowCellEditorRenderer : AbstractCellEditor(), TableCellRenderer, TableCellEditor {

    /**
     * The panel, label and button are reused for every cell, so each call must reset all of them.
     */
    private val comp = JPanel(BorderLayout())
    private val label = JLabel()
    private val overflowButton = OverflowPopup()

    private var editorValue: Any? = null

    init {
        comp.add(label, BorderLayout.CENTER)
    }

    override fun getTableCellRendererComponent(
        table: JTable,
        value: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
    ): Component {
        return getComponent(table, value, isSelected, column)
    }

    override fun getTableCellEditorComponent(
        table: JTable,
        value: Any?,
        isSelected: Boolean,
        row: Int,
        column: Int
    ): Component {
        editorValue = value
        overflowButton.value = editorValue
        // The cell being edited always uses the selection colors.
        return getComponent(table, value, true, column)
    }

    private fun getComponent(table: JTable, value: Any?, isSelected: Boolean, column: Int): Component {
        // Removes any button that a previous, longer cell may have added.
        comp.remove(overflowButton)
        val col = table.columnModel.getColumn(column)

        // Keeps the panel's preferred width equal to the column width and leaves its height as it
        // is.
        comp.preferredSize = x(col.width, comp.preferredSize.height)
        val str = value?.toString().orEmpty()

        label.text = str.orEmpty()

        val fg = if (isSelected) table.selectionForeground else table.foreground
        comp.foreground = fg
        label.foreground = fg

        val bg =
            if (isSelected) {
                table.selectionBackground
            } else {
                table.background
            }
        comp.background = bg
        label.background = bg

        // For a 100-pixel column, text whose label needs 140 pixels gets the button docked on the
        // right. Text that needs 80 pixels shows without it.
        if (label.preferredSize.width > col.width) {
            comp.add(overflowButton, BorderLayout.EAST)
            overflowButton.updateSelected(isSelected)
        }

        return comp
    }

    /**
     * Nothing in this editor changes the value, so committing returns what
     * getTableCellEditorComponent received.
     */
    override fun getCellEditorValue(): Any? = editorValue

    private class OverflowPopup : AbstractJidePopupButton(TEXT_OVERFLOW_ICON) {
        var value: Any? = null

        init {
            toolTipText = "words.details".i18n
            isRolloverEnabled = false
        }

        override fun initPopup(popup: JidePopup) {
            OverflowPanel(popup)
        }

        /**
         * Switches to the recolored icon to match the selection background.
         */
        fun updateSelected(isSelected: Boolean) {
            icon = if (isSelected) TEXT_OVERFLOW_ICON_SEL else TEXT_OVERFLOW_ICON
        }

        private inner class OverflowPanel(popup: JidePopup) : JPanel(MigLayout("ins 16, fill")) {
            val textArea = JTextArea().apply {
                wrapStyleWord = true
                lineWrap = true
                isEditable = false
                // The text is read once, when the panel is built for a popup.
                text = value.toString()
            }

            init {
                preferredSize = x(300, 300)
                add(JScrollPane(textArea), "push, grow")
                // The panel installs itself as the popup's content and gives the text area initial
                // focus.
                popup.contentPane = this
                popup.defaultFocusComponent = textArea
            }
        }
    }
}
