/*
 * Builds the tool-bar pieces for the tag diagnostics frame: expand-all and collapse-all buttons
 * that run a given callback, and a horizontal MigLayout strip that lays components out left to
 * right. It can pin one component to the right edge.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.client.util.gui.JideToolbarButton
import com.garvozo.ignition.designer.ext.lineBorder
import javax.swing.JComponent
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * The localisation key and icon name pick the label and image, and the lambda runs the callback
 * passed in.
 */
fun expandAllButton(action: () -> Unit): JideToolbarButton = JideToolbarButton(
    BaseAction.create("Actions.ExpandAll", VectorIcons.get("expand-all")) {
        action()
    },
)

fun collapseAllButton(action: () -> Unit): JideToolbarButton = JideToolbarButton(
    BaseAction.create("Actions.CollapseAll", VectorIcons.get("collapse-all")) {
        action()
    },
)

/**
 * The customizer runs last on the finished panel, so it can change or replace the line border and
 * layout set here.
 */
fun horizontalToolbar(
    vararg components: JComponent,
    trailingComponent: JComponent? = null,
    customizer: JPanel.() -> Unit = {},
): JPanel = JPanel(MigLayout("gap 6, ins 0 5 0 5, aligny center")).apply panel@{
    components.forEachIndexed { index, component ->
        if (trailingComponent != null && index == components.lastIndex) {
            add(component, "pushx")
        } else {
            add(component)
        }
    }

    if (trailingComponent != null) {
        add(
            trailingComponent,
            "ax right",
        )
    }

    border = lineBorder()

    customizer()
}
