package com.garvozo.ignition.designer.tags.frame.actions

import javax.swing.event.TreeSelectionListener

/**
 * A tree selection listener that keeps edit action state for the selection. Whoever reapplies a
 * tree's selection without firing selection events calls [selectionReset], so the listener
 * rebuilds that state from the current selection.
 */
interface ActionHandlerTreeSelectionListener : TreeSelectionListener {
    /**
     * Takes no event, so implementations must read the current selection from the tree.
     */
    fun selectionReset()
}
