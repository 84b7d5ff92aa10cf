/*
 * A true/false drop-down whose cells show boundValue in italics instead of the boolean label
 * whenever boundValue is set.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.plaf.ComboListCellRenderer

import java.awt.Component
import java.awt.Font

import javax.swing.JComboBox
import javax.swing.JList

/**
 * Custom subclass of JComboBox to handle to change renderer for boolean values and display italic when bound.
 */
class BooleanDropdown : JComboBox<Boolean>(arrayOf(true, false)) {

    /**
     * Null means unbound and gives the TRUE or FALSE label in the plain font. Any other text
     * replaces every cell's label.
     */
    var boundValue: String? = null

    init {
        val standardFont = font
        // Both fonts are taken once at construction, so later font changes on the box do not reach
        // the renderer.
        val italicFont = font.deriveFont(Font.ITALIC)

        renderer = object : ComboListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, idx: Int, selected: Boolean, focused: Boolean): Component {
                return super.getListCellRendererComponent(list, value, idx, selected, focused).apply {
                    font = if (boundValue != null) italicFont else standardFont
                    text = boundValue ?: if (value == true) TRUE else FALSE
                }
            }
        }
    }
}
