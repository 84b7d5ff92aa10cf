/*
 * Keeps a list selection model and a tag tree selection in step by row index. Changes made through
 * this model are applied to itself and then forwarded to the tree. Tree changes come back through
 * the listener, which updates only the superclass state, so updates never bounce back and forth
 * between the two.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.tags.tree.TagFrameTree
import javax.swing.DefaultListSelectionModel
import javax.swing.ListSelectionModel

class ListTreeSelectionModel(val tree: TagFrameTree) : DefaultListSelectionModel() {
    init {
        selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        // Mirror tree selection changes without pushing them back to the tree
        tree.addTreeSelectionListener { e ->
            if (tree.selectionCount == 0) {
                super.clearSelection()
            } else {
                val paths = e.paths
                // Paths are split by whether the event added or removed them; removals are applied
                // before additions, each as a single-row interval.
                val (added, removed) = paths.partition { e.isAddedPath(it) }
                removed.map { tree.getRowForPath(it) }
                    .forEach { super.removeSelectionInterval(it, it) }
                added.map { tree.getRowForPath(it) }.forEach { super.addSelectionInterval(it, it) }
            }
        }
    }

    override fun addSelectionInterval(index0: Int, index1: Int) {
        super.addSelectionInterval(index0, index1)
        tree.addSelectionInterval(index0, index1)
    }

    override fun clearSelection() {
        super.clearSelection()
        tree.clearSelection()
    }

    override fun setSelectionInterval(index0: Int, index1: Int) {
        super.setSelectionInterval(index0, index1)
        tree.setSelectionInterval(index0, index1)
    }

    override fun removeSelectionInterval(index0: Int, index1: Int) {
        super.removeSelectionInterval(index0, index1)
        tree.removeSelectionInterval(index0, index1)
    }
}
