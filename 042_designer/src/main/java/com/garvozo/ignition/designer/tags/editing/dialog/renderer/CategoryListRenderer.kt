/*
 * Draws category list entries: the "all" entry as a separate, taller panel with a line along its
 * bottom, and each other category as a label with an icon and, when positive, an item count.
 * Counts come from the CategoryItemCounter, so they stay cached until that counter is cleared. One
 * label and one panel are reused for every cell, so each CategoryListKey cell resets text, icon,
 * colors and border.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.renderer

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.designer.ext.emptyBorder
import com.garvozo.ignition.designer.ext.matteBorder
import com.garvozo.ignition.designer.tags.editing.dialog.CategoryListKey
import com.garvozo.ignition.designer.tags.editing.dialog.allSelection

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.border.Border

import net.miginfocom.swing.MigLayout

internal class CategoryListRenderer(private val itemCounter: CategoryItemCounter) :
    DefaultListCellRenderer() {
    private val allPropsLabel = AllPropertiesRendererComponent()
    private val marginBorder: Border = emptyBorder(0, 10, 0, 0)

    init {
        // Pins the preferred height of ordinary cells to 24 pixels.
        preferredSize = preferredSize.apply {
            height = 24
        }
    }

    override fun getListCellRendererComponent(
        list: JList<*>,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        allPropsLabel.background = list.background
        value?.let {
            if (it is CategoryListKey) {
                when (val simpleKey = it.simpleKey) {
                    "all" -> {
                        allPropsLabel.setSelected(list, isSelected)
                        return allPropsLabel
                    }

                    else -> {
                        val itemCount = itemCounter[simpleKey]
                        // For example, a count of 3 adds " (3)" after the key's text, while 0
                        // shows the text alone.
                        val label = if (itemCount > 0) "$it ($itemCount)" else "$it"
                        super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus)

                        // An unknown key yields a null icon, which clears any icon left from the
                        // previous cell; selected cells tint the icon Base000, others IconDefault.
                        icon = when (simpleKey) {
                            "value" -> "value"
                            "scripting" -> "script"
                            "alarms" -> "alarm"
                            "parameters" -> "parameter"
                            "security" -> "lock"
                            "meta" -> "metadata"
                            "numeric" -> "numeric"
                            "history" -> "history"
                            "custom" -> "customizer"
                            "core" -> "about"
                            else -> null
                        }?.let { iconName ->
                            VectorIcons.get(
                                iconName,
                                if (isSelected) IgnitionLookAndFeel.Colors.Base000 else IgnitionLookAndFeel.Colors.IconDefault
                            )
                        }

                        // Set after the super call, which assigns its own focus border, so this
                        // left margin replaces it.
                        border = marginBorder
                    }
                }
            }
        }

        return this
    }

    /**
     * A non-opaque panel 34 pixels high holding an opaque 24-pixel label, vertically centered,
     * with a one-pixel bottom line.
     */
    private class AllPropertiesRendererComponent : JPanel(MigLayout("ins 0, aligny center")) {
        val label = JLabel(allSelection.toString()).apply {
            preferredSize = preferredSize.apply {
                height = 24
            }
            isOpaque = true
            border = emptyBorder(0, 8, 0, 0)
        }

        init {
            add(label, "w 100%")
            isOpaque = false
            border = matteBorder(0, 0, 1, 0)
            preferredSize = preferredSize.apply {
                height = 34
            }
        }

        /**
         * Copies the list's selection colors onto the label, whose opacity lets its background
         * show.
         */
        fun setSelected(list: JList<*>, selected: Boolean) {
            label.foreground = if (selected) list.selectionForeground else list.foreground
            label.background = if (selected) list.selectionBackground else list.background
        }
    }
}
