/*
 * Base tree renderer for reference-detail nodes that draws no icons. It sets the text according to
 * the node type and falls back to "Unknown" for any other value.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.plaf.TreeCellRenderer

import java.awt.Component

import javax.swing.Icon
import javax.swing.JTree

open class BaseReferenceRenderer : TreeCellRenderer() {

    init {
        // All three icons are cleared through the final setters. Subclasses therefore cannot
        // change what runs during this construction.
        setOpenIcon(null)
        closedIcon = null
        leafIcon = null
    }

    // final, since the constructor calls them
    final override fun setOpenIcon(newIcon: Icon?) {
        super.setOpenIcon(newIcon)
    }

    final override fun setClosedIcon(newIcon: Icon?) {
        super.setClosedIcon(newIcon)
    }

    final override fun setLeafIcon(newIcon: Icon?) {
        super.setLeafIcon(newIcon)
    }

    override fun getTreeCellRendererComponent(
        tree: JTree,
        value: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    ): Component {
        // The superclass call sets up the selection and focus appearance first, and the text is
        // replaced afterwards.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
        if (value is ReferenceDetailsTreeNode) {
            // This `when` is used as an expression, so it must cover every node type. Adding a new
            // `ReferenceDetailsTreeNode` subtype needs a branch here.
            text = when (value) {
                is ReferenceDetailsTreeNode.ReferenceItem -> value.reference.tagPath.toString()
                is ReferenceDetailsTreeNode.RawReferenceItem -> value.reference.tagPath.toString()
                is ReferenceDetailsTreeNode.LocationItem -> "Location"
                is ReferenceDetailsTreeNode.SubElementItem -> "${value.key}: ${value.value}"
            }
        } else {
            text = "Unknown"
            // The tooltip keeps the raw `toString()` so the unexpected value can still be
            // inspected.
            toolTipText = value.toString()
        }
        return this
    }

}
