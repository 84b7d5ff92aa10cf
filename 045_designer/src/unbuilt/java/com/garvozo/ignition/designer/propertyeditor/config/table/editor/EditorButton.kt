/*
 * Non-focusable button with one-pixel margins, so clicking it leaves keyboard focus where it was.
 * Its click handler synthesizes a MOUSE_EXITED event at (0,0) and delivers it to each mouse
 * listener, from the last registered to the first.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.designer.ext.onClick
import com.jidesoft.swing.JideButton

import java.awt.Component
import java.awt.Insets
import java.awt.event.MouseEvent

import javax.swing.Icon

open class EditorButton @JvmOverloads constructor(
    icon: Icon? = null
) : JideButton(icon) {
    init {
        margin = Insets(1, 1, 1, 1)
        isFocusable = false
        onClick {
            // Tell the mouse listeners the pointer has left, so the button drops its hover state
            val source: Component = it.source as Component
            val listeners = source.mouseListeners
            val me = MouseEvent(source,MouseEvent.MOUSE_EXITED,System.currentTimeMillis(),0,0,0,0,false)
            for (i in listeners.size - 1 downTo 0) {
                listeners[i].mouseExited(me)
            }
        }
    }
}
