/*
 * Renders Swing list cells for category keys. The "all" key returns a separate reused panel. Every
 * other CategoryListKey is drawn by the inherited label, with an item-count suffix, an icon chosen
 * from its simple key, and a left margin. Counts are read from the injected counter on every
 * render.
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
import net.miginfocom.swing.MigLayout

class CategoryListRenderer(private val itemCounter: CategoryItemCounter) : DefaultListCellRenderer() {
    private val allPropsLabel = AllPropertiesRendererComponent()
    private val marginBorder = emptyBorder(left = 10)

    init {
        // Fixes the row height at 24 and keeps the default preferred width.
        preferredSize = preferredSize.apply { height = 24 }
    }

    override fun getListCellRendererComponent(
        list: JList<*>,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        // Runs for every value, so the reused panel follows the list's current background.
        allPropsLabel.background = list.background
        (value as? CategoryListKey)?.let { key ->
            when (key.simpleKey) {
                "all" -> return allPropsLabel.apply { setSelected(list, isSelected) }
                else -> {
                    // A count above zero is appended to the key's text, so 3 gives "text (3)". A
                    // count of zero or less shows the plain text.
                    val itemCount = itemCounter[key.simpleKey]
                    // Sets this label's text, colours and focus state. The returned component is
                    // ignored because the method returns this.
                    super.getListCellRendererComponent(
                        list,
                        if (itemCount > 0) "$value ($itemCount)" else value.toString(),
                        index,
                        isSelected,
                        cellHasFocus
                    )
                    val iconColor =
                        if (isSelected) IgnitionLookAndFeel.Colors.Base000 else IgnitionLookAndFeel.Colors.IconDefault
                    // Unknown keys get a null icon, which clears any icon left over from a
                    // previously rendered cell.
                    setIcon(
                        when (key.simpleKey) {
                            "core" -> VectorIcons.get("about", iconColor)
                            "value" -> VectorIcons.get("value", iconColor)
                            "alarms" -> VectorIcons.get("alarm", iconColor)
                            "numeric" -> VectorIcons.get("numeric", iconColor)
                            "parameters" -> VectorIcons.get("parameter", iconColor)
                            else ->
                                when (key.simpleKey) {
                                    "meta" -> VectorIcons.get("metadata", iconColor)
                                    "history" -> VectorIcons.get("history", iconColor)
                                    "scripting" -> VectorIcons.get("script", iconColor)
                                    "security" -> VectorIcons.get("lock", iconColor)
                                    "custom" -> VectorIcons.get("customizer", iconColor)
                                    else -> null
                                }
                        }
                    )
                    // Reapplied on every render because the superclass call sets its own border.
                    border = marginBorder
                }
            }
        }
        // Reached only for values other than "all".
        return this
    }

    /**
     * A transparent panel holding a full-width opaque label, 34 high against the label's 24, with
     * a one-pixel bottom border.
     */
    private inner class AllPropertiesRendererComponent : JPanel(MigLayout("ins 0, aligny center")) {
        val label: JLabel = JLabel(allSelection.toString()).apply {
            preferredSize = preferredSize.apply { height = 24 }
            isOpaque = true
            border = emptyBorder(left = 8)
        }

        init {
            add(label, "w 100%")
            isOpaque = false
            border = matteBorder(bottom = 1)
            preferredSize = preferredSize.apply { height = 34 }
        }

        /**
         * Only the label changes colour; the panel itself stays transparent.
         */
        fun setSelected(list: JList<*>, selected: Boolean) {
            label.foreground = if (selected) list.selectionForeground else list.foreground
            label.background = if (selected) list.selectionBackground else list.background
        }
    }
}
