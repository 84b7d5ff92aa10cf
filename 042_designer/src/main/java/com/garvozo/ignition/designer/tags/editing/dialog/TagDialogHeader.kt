/*
 * A title label for tag dialogs that uses the shared bold font unless given another; plain()
 * builds a non-bold variant.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import java.awt.Font
import javax.swing.JLabel

/**
 * A label used for "titles" in the tag dialogs.
 */
class TagDialogHeader @JvmOverloads constructor(
    text: String? = null,
    font: Font = defaultFont
) : JLabel(text) {
    init {
        this.font = font
    }

    companion object Factory {
        /**
         * Java callers get plain(), plain(text) and plain(text, size).
         */
        @JvmOverloads
        fun plain(text: String? = null, size: Float = 12f) =
            TagDialogHeader(text, defaultFont.deriveFont(Font.PLAIN, size))
    }
}
