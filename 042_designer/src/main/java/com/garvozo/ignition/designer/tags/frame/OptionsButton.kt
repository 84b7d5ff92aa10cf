/*
 * Popup button whose menu is rebuilt on every customize call, so the column menu is built for
 * whichever panel is selected at that moment.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.designer.tags.frame.actions.TagActions

import javax.swing.JPopupMenu

internal class OptionsButton(val frame: TagBrowserFrame, val actions: TagActions) : PopupButton("more-v") {
    override fun customize(menu: JPopupMenu) {
        // Clears earlier items so that repeated calls do not duplicate them.
        menu.removeAll()
        menu.add(actions.tagGroupEdit)
        menu.add(actions.createImportMenu())
        menu.add(actions.exporter)
        menu.add(ColumnVisibilityMenu(frame.getSelectedPanel()))
        menu.add(actions.tagReportTool)
        menu.addSeparator()
        menu.add(actions.alarmMetricsToggle.createMenuItem())
    }
}
