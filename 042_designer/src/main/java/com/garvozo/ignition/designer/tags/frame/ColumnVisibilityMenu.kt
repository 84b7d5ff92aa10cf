/*
 * Builds one check item per column of the panel's table model, each starting checked when that
 * table column is not hidden. Toggling an item hides or shows its column and then saves the
 * panel's hidden flag to designer preferences under the panel's preference key.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.icons.VectorIcons

import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import java.awt.event.MouseEvent

import javax.swing.JCheckBoxMenuItem
import javax.swing.JMenu

internal class ColumnVisibilityMenu(val panel: TreeTablePanel) : JMenu("Column Selection") {
    init {
        icon = VectorIcons.get("column-selection")
        for (column in panel.tableModel.columns.indices) {
            val name = panel.table.model.getColumnName(column)
            val visible = !panel.table.isColumnHidden(column)
            add(object : JCheckBoxMenuItem(name, visible), ItemListener {
                init {
                    this.addItemListener(this)
                }

                override fun itemStateChanged(e: ItemEvent) {
                    // stateChange 1 is ItemEvent.SELECTED, so checking an item shows the column
                    // and unchecking it hides the column.
                    panel.table.setColumnHidden(column, e.stateChange != 1)
                    panel.context.designerPrefs.setProperty(panel.hiddenPref, panel.hiddenFlag.toString())
                }

                // Keep the menu open when an item is toggled on mouse release
                override fun processMouseEvent(e: MouseEvent) {
                    // 502 is MouseEvent.MOUSE_RELEASED; a release inside the item clicks it
                    // directly instead of going to the default handling, which would close the
                    // menu.
                    if (e.id == 502 && contains(e.point)) {
                        this.doClick()
                        this.isArmed = !this.isArmed
                    } else {
                        super.processMouseEvent(e)
                    }
                }
            })
        }
    }
}
