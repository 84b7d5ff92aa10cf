/*
 * Labels for the tag dialog, bold 12-point by default, with a factory for plain-style headers.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import java.awt.Font

import javax.swing.JLabel
import javax.swing.UIManager

/**
 * Derived once from the look-and-feel label font.
 */
internal val defaultFont: Font = UIManager.getDefaults().getFont("Label.font")
    .deriveFont(Font.BOLD, 12f)

internal class TagDialogHeader @JvmOverloads constructor(
    text: String? = null,
    font: Font = defaultFont
) : JLabel(text) {

    init {
        this.font = font
    }

    companion object Factory {
        // simple factory for headers in a plain font
        @JvmOverloads
        fun plain(text: String? = null, fontSize: Float = 12f): TagDialogHeader {
            // Keeps the default font family and changes only the style and size.
            val font = defaultFont.deriveFont(Font.PLAIN, fontSize)
            return TagDialogHeader(text, font)
        }
    }

}
