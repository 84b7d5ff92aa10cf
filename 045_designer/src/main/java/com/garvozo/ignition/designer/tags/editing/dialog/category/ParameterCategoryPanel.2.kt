package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.jPanel

import javax.swing.JLabel
import javax.swing.JPanel

internal val intersectionUnsupportedPanel: JPanel = jPanel {
    // Opening html tag makes JLabel render the text as HTML, so the centered body style applies
    // and long text wraps instead of clipping.
    JLabel("<html><body style=\"text-align: center;\">" + getI18n("TagEditor.Parameters.IntersectionUnsupported")).also {
        it.font = it.font.deriveFont(14F)
        it.foreground = IgnitionLookAndFeel.Colors.Base900
        add(it, "align 50% 50%")
    }
}
