/*
 * Options drop-down that rebuilds its popup each time it opens, so the column menu is built for
 * whichever panel is selected at that moment.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.tags.frame.actions.TagActions
import javax.swing.JPopupMenu

internal class OptionsButton(val frame: TagBrowserFrame, val actions: TagActions) :
    PopupButton("more-v") {

    override fun customize(menu: JPopupMenu) {
        menu.removeAll()
        menu.add(actions.tagGroupEdit)
        menu.add(actions.createImportMenu())
        menu.add(actions.exporter)
        menu.add(ColumnVisibilityMenu(frame.getSelectedPanel()))
    }
}
