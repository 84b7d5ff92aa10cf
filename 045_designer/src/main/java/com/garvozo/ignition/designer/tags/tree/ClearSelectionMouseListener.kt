package com.garvozo.ignition.designer.tags.tree

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JTree

/**
 * Clears the tree selection when a press lands on no row; install on the tree it was built with,
 * since it never reads the event source.
 */
internal class ClearSelectionMouseListener(val tree: JTree) : MouseAdapter() {

    override fun mousePressed(e: MouseEvent) {
        // On mouse down, if the user clicks off of a single row, clear the selection.
        // The point 25 pixels to the right of the click is checked as well, since there is
        // margin space around each node in the tree.

        if (tree.rowNotFound(e.x, e.y) && tree.rowNotFound(e.x + 25, e.y)) {
            tree.clearSelection()
        }
    }
}
