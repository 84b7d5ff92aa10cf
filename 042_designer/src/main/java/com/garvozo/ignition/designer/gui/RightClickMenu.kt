package com.garvozo.ignition.designer.gui

import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JPopupMenu

/**
 * A "right-click" menu, which only shows on the popup trigger of your platform.
 */
abstract class RightClickMenu : JPopupMenu(), MouseListener {

    open fun shouldShowPopup() = true

    /**
     * Called when the mouse is pressed, before the popup may be shown.
     */
    open fun onBeforeMousePressed(e: MouseEvent) {}

    /**
     * The popup trigger may arrive on press or on release depending on the platform, so both
     * events are checked.
     */
    override fun mousePressed(e: MouseEvent) {
        // Runs before the show check, letting subclasses update state that shouldShowPopup depends
        // on.
        onBeforeMousePressed(e)
        maybeShowPopup(e)
    }

    override fun mouseReleased(e: MouseEvent) {
        maybeShowPopup(e)
    }

    private fun maybeShowPopup(e: MouseEvent) {
        if (e.isPopupTrigger && shouldShowPopup()) {
            show(e.component, e.x, e.y)
        }
    }

    override fun mouseClicked(e: MouseEvent?) {}
    override fun mouseEntered(e: MouseEvent?) {}
    override fun mouseExited(e: MouseEvent?) {}

}
