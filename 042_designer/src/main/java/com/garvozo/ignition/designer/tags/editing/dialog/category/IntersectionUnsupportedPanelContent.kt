/*
 * Fills a given panel with one centered notice taken from the localized message
 * TagEditor.Parameters.IntersectionUnsupported, drawn as centered HTML in 14-point type with the
 * look-and-feel's Base900 color.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.ext.getI18n
import javax.swing.JLabel
import javax.swing.JPanel

internal object IntersectionUnsupportedPanelContent : (JPanel) -> Unit {
    override fun invoke(panel: JPanel) {
        val text = "<html><body style=\"text-align: center;\">" +
            getI18n("TagEditor.Parameters.IntersectionUnsupported")

        panel.add(JLabel(text).apply {
            font = font.deriveFont(14F)
            foreground = IgnitionLookAndFeel.Colors.Base900
        }, "align 50% 50%")
    }
}
