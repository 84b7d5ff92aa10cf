/*
 * Makes the tag browser frame the undo manager's selected context while the frame is active, and
 * restores the previous context when the frame deactivates.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.UndoManager
import com.jidesoft.docking.event.DockableFrameAdapter
import com.jidesoft.docking.event.DockableFrameEvent

internal class FrameListener(val frame: TagBrowserFrame) : DockableFrameAdapter() {
    var previouslySelectedContext: Any? = null

    override fun dockableFrameActivated(e: DockableFrameEvent?) {
        val instance = UndoManager.getInstance()
        // Saved so deactivation can put back whatever context was selected before this frame took
        // over.
        previouslySelectedContext = instance.selectedContext
        instance.selectedContext = frame
    }

    override fun dockableFrameDeactivated(e: DockableFrameEvent?) {
        UndoManager.getInstance().selectedContext = previouslySelectedContext
    }

    override fun dockableFrameShown(e: DockableFrameEvent?) {
        frame.providers
    }
}
