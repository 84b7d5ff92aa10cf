/*
 * Mouse handler that shows the script list's popup menu at the click point.
 */
package com.garvozo.ignition.designer.scripteditor

import java.awt.event.MouseEvent
import java.util.function.Consumer
import javax.swing.JList
import javax.swing.JPopupMenu

internal class ScheduledScriptEditorScriptListClosure1x2(private val delete: ScheduledScriptEditor.DeleteAction,
                                       private val menu: JPopupMenu,
                                       private val list: JList<*>) : Consumer<MouseEvent> {

    override fun accept(e: MouseEvent) {
        with(delete) {
            // The delete action's enabled state is refreshed before the menu appears, so it
            // matches the list's current selection.
            updateEnabled()
        }
        menu.show(list, e.x, e.y)
    }
}
