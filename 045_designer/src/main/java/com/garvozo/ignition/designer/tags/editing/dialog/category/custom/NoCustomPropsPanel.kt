/*
 * Shows a centered, two-line empty-state notice: a 16-point headline above a 10-point description,
 * both in the same base color.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category.custom

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.ext.getI18n

import javax.swing.JLabel
import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

/**
 * The layout centers its content both ways and puts a 12-pixel gap between the two rows.
 */
class NoCustomPropsPanel : JPanel(MigLayout("ins 0, al 50% 50%", "", "[]12[]")) {

    init {
        val message = JLabel(getI18n("tags.editing.prop.custom.empty.message")).apply {
            font = font.deriveFont(16f)
            foreground = IgnitionLookAndFeel.Colors.Base800
        }

        val desc = JLabel(getI18n("tags.editing.prop.custom.empty.description")).apply {
            font = font.deriveFont(10f)
            foreground = IgnitionLookAndFeel.Colors.Base800
        }

        add(message, "wrap")
        // The wrap on the first label starts a new row, and the second label is centered under the
        // first.
        add(desc, "ax 50%")
    }
}
