package com.garvozo.ignition.designer.tags.udthierarchy

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree
import javax.swing.SwingUtilities

/**
 * Select the node under the mouse when a right click occurs
 *
 * @property tree tree whose selection is updated
 */
internal class TreeSelectOnRightClick(private val tree: JTree): MouseAdapter() {
    override fun mousePressed(e: MouseEvent?) {
        if (e !== null && SwingUtilities.isRightMouseButton(e)) {
            val row = tree.getRowForLocation(e.x, e.y)
            // getRowForLocation returns -1 when the click lands on no row, which leaves the
            // current selection unchanged.
            if (row > -1) {
                tree.setSelectionRow(row)
            }
        }
    }
}
