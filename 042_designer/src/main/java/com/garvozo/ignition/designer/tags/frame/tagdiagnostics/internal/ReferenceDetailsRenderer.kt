/*
 * Extends the base reference renderer so that location nodes take their icon, text, tooltip and
 * cursor from a cached LocationRendererImpl; all other node types keep the base rendering.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.designer.DesignerContextImpl
import com.garvozo.ignition.designer.location.Location
import com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal.LocationRendererImpl.Companion.getRenderer
import java.awt.Component
import javax.swing.JTree

/**
 * Renders nodes for [ReferenceDetailsTreeNode]s using resource icons and the location handle.
 */
internal class ReferenceDetailsRenderer(
    private val context: DesignerContextImpl,
) : BaseReferenceRenderer() {

    override fun getTreeCellRendererComponent(
        tree: JTree,
        value: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    ): Component = apply {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
        // Each paint wraps the item's location in a new Location, so cache reuse depends on
        // Location equality; the selection state is passed to render as its highlight flag.
        when (value) {
            is ReferenceDetailsTreeNode.LocationItem -> Location(value.location).getRenderer(context).render(this, selected, hasFocus)
        }
    }
}
