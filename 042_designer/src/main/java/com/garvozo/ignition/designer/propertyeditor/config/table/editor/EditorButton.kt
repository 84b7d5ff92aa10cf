package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.designer.ext.onClick
import com.jidesoft.swing.JideButton
import java.awt.Component
import java.awt.Insets
import java.awt.event.MouseEvent
import javax.swing.Icon

/**
 * A Button for a CompositeEditor which, when clicked, sends a mouseExited event
 * to its own mouse listeners.
 */
open class EditorButton(icon: Icon? = null) : JideButton(icon) {
    init {
        margin = Insets(1, 1, 1, 1)
        isFocusable = false
        // Sending MOUSE_EXITED to its own listeners resets hover painting that would otherwise
        // stay after a popup or dialog opens from the click.
        addActionListener {
            // clear any lingering mouse-over state when clicked
            val source = it.source as Component
            val listeners = source.mouseListeners
            val me = MouseEvent(source, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false)
            // Listeners are called last-added first, following the usual Swing dispatch order.
            for (i in listeners.indices.reversed()) {
                listeners[i].mouseExited(me)
            }
        }
    }
}
