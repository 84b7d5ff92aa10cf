/*
 * Keeps this list selection model and a tree's selection in step by row index, in both directions.
 * Tree changes are applied through the super methods, so they do not echo back to the tree. Calls
 * on this model update its own state and then pass the same interval on to the tree.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.tags.tree.TagFrameTree

import javax.swing.DefaultListSelectionModel

class ListTreeSelectionModel(val tree: TagFrameTree) : DefaultListSelectionModel() {
    init {
        selectionMode = MULTIPLE_INTERVAL_SELECTION
        tree.addTreeSelectionListener { e ->
            if (tree.selectionCount == 0) {
                super.clearSelection()
            } else {
                val paths = e.paths
                // Splits the event's paths into added and removed ones by their position in the
                // event.
                val (added, removed) = paths.withIndex().partition { e.isAddedPath(it.index) }
                removed.map { tree.getRowForPath(it.value) }.forEach { super.removeSelectionInterval(it, it) }
                added.map { tree.getRowForPath(it.value) }.forEach { super.addSelectionInterval(it, it) }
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
