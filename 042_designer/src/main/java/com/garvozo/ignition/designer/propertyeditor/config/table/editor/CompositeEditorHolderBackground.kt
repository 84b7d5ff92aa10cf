package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.client.IgnitionLookAndFeel
import javax.swing.JPanel

/**
 * Gives the holder of a composite editor's component the editor's background.
 */
internal object CompositeEditorHolderBackground : (JPanel) -> Unit {
    /**
     * Sets the color on the panel passed in and returns nothing; the holder keeps this color until
     * something else changes it.
     */
    override fun invoke(holder: JPanel) {
        holder.background = IgnitionLookAndFeel.Colors.Base000
    }
}
