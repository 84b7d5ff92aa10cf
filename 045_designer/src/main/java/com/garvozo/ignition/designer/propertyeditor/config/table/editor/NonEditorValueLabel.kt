package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import javax.swing.BorderFactory
import javax.swing.JLabel

/**
 * The label that shows a property value which is not edited in place: read-only values, bindings
 * and values without an editor. Its text, color and font are set for each cell.
 */
internal class NonEditorValueLabel : JLabel() {
    init {
        // Only a 4-pixel left inset, so the text does not touch the cell's left edge.
        border = BorderFactory.createEmptyBorder(0, 4, 0, 0)
    }
}
