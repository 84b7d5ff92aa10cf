/*
 * Makes the tag browser frame the undo manager's selected context while its dockable frame is
 * active, and restores the earlier context when the frame is deactivated.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.UndoManager
import com.jidesoft.docking.event.DockableFrameAdapter
import com.jidesoft.docking.event.DockableFrameEvent

internal class FrameListener(val frame: TagBrowserFrame) : DockableFrameAdapter() {
    var previouslySelectedContext: Any? = null

    override fun dockableFrameActivated(e: DockableFrameEvent?) {
        val undoManager = UndoManager.getInstance()
        // Saved before it is replaced, so deactivation can hand it back.
        previouslySelectedContext = undoManager.selectedContext
        undoManager.selectedContext = frame
    }

    override fun dockableFrameDeactivated(e: DockableFrameEvent?) {
        UndoManager.getInstance().selectedContext = previouslySelectedContext
    }

    override fun dockableFrameShown(e: DockableFrameEvent?) {
        frame.providers
    }


}
