/*
 * Provides a true/false combo box whose renderer shows localized words for the two values. When
 * boundValue is non-null, it instead shows that text in italics on every row and in the closed
 * box.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.component

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.plaf.ComboListCellRenderer
import java.awt.Component
import java.awt.Font
import javax.swing.JComboBox
import javax.swing.JList

class BooleanDropdown : JComboBox<Boolean>(arrayOf(true, false)) {
    var boundValue: String? = null

    init {
        // Both fonts are captured once at construction, so a later font change on the combo
        // doesn't reach the renderer.
        val standardFont = font
        val italicFont = standardFont.deriveFont(Font.ITALIC)

        renderer = object : ComboListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                idx: Int,
                selected: Boolean,
                focused: Boolean,
            ): Component {
                return super.getListCellRendererComponent(list, value, idx, selected, focused).apply {
                    font = when (boundValue) {
                        null -> standardFont
                        else -> italicFont
                    }

                    // A null value, such as when nothing is selected, falls into the else branch
                    // and renders as FALSE.
                    text = boundValue ?: when (value) {
                        true -> TRUE
                        else -> FALSE
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The texts shown for the two values.
         */
        private val TRUE: String = BundleUtil.i18n("words.true")
        private val FALSE: String = BundleUtil.i18n("words.false")
    }
}
