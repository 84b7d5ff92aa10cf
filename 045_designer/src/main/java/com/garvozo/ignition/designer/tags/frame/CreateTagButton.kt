/*
 * Drop-down button whose popup is cleared and refilled with the TagActions create actions before
 * each showing.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.tags.frame.actions.TagActions
import javax.swing.JPopupMenu

internal class CreateTagButton(val actions: TagActions) : PopupButton("add") {
    override fun customize(menu: JPopupMenu) {
        menu.removeAll()
        actions.addCreateActions(menu)
    }
}
