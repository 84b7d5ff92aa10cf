/*
 * Builds a menu of check boxes, one per column of the panel's table model, that hide or show table
 * columns. Each toggle updates the table and then saves the panel's hidden flag, as a string,
 * under the panel's preference key in the designer prefs.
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
        icon = VectorIcons["column-selection"]
        for (i in panel.tableModel.columns.indices) {
            val columnName = panel.table.model.getColumnName(i)
            // A box starts checked when its column is currently shown.
            val isSelected = !panel.table.isColumnHidden(i)
            add(object : JCheckBoxMenuItem(columnName, isSelected), ItemListener {
                init {
                    addItemListener(this)
                }

                override fun itemStateChanged(e: ItemEvent) {
                    // Unchecked means hidden: any state other than SELECTED hides column i.
                    panel.table.setColumnHidden(i, e.stateChange != ItemEvent.SELECTED)
                    panel.context.designerPrefs.setProperty(
                        panel.hiddenPref,
                        panel.hiddenFlag.toString()
                    )
                }

                // Toggle on release without closing the menu
                override fun processMouseEvent(e: MouseEvent) {
                    if (e.id == MouseEvent.MOUSE_RELEASED && contains(e.point)) {
                        doClick()
                        isArmed = !isArmed
                    } else {
                        super.processMouseEvent(e)
                    }
                }
            })
        }
    }
}
