/*
 * Adds a 3-pixel colored strip to the left of a staging tree, marking rows whose nodes carry a
 * warning or error flag. When the tag model reports a node change, or a row expands or collapses,
 * updateIndices walks every visible row. It turns each flagged row into colored bands placed at
 * that row's bounds and hands the list to the strip, whose setter repaints it. The layout has no
 * insets or gaps, so the tree's row y values can be used directly as y values on the strip.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.JPanel
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import net.miginfocom.swing.MigLayout

class OverwriteStagingTree(val tree: StagingTree) : JPanel(MigLayout("ins 0, fill, gap 0")) {
    private val barComponent: BarComponent

    init {
        barComponent = BarComponent()
        add(barComponent, "width 3!, growy")

        add(tree, "push, grow")

        // a row height of 0 lets each row take its height from the renderer
        tree.rowHeight = 0

        tree.tagModel.setTreeNodeChangedListener {
            updateIndices()
        }

        tree.addTreeExpansionListener(object : TreeExpansionListener {
            override fun treeExpanded(event: TreeExpansionEvent?) {
                updateIndices()
            }

            override fun treeCollapsed(event: TreeExpansionEvent?) {
                updateIndices()
            }
        })
    }

    /**
     * One band on the strip: its top y, its height in pixels and its fill color, all in tree
     * coordinates.
     */
    data class Index(val y: Int, val height: Int, val color: Color)

    private fun updateIndices() {
        val indices = mutableListOf<Index>()

        /**
         * Only visible rows are walked, so children of collapsed nodes get no band.
         */
        for (rowIndex in 0 until tree.rowCount) {
            val path = tree.getPathForRow(rowIndex)
            val stagedNode: StagingNode? = path?.lastPathComponent as? StagingNode
            val bounds = tree.getPathBounds(path)

            if (bounds != null && stagedNode != null) {
                // A row with both flags is split in two. For a 21-pixel row, height is (21 - 1) /
                // 2 = 10, so the error color fills from y and the warning color fills from y + 10.
                if (stagedNode.warningBar && stagedNode.errorBar) {
                    val height = (bounds.height - 1) / 2
                    indices.add(Index(bounds.y, height, IgnitionLookAndFeel.Colors.IconNegative))
                    indices.add(Index(bounds.y + height, height, IgnitionLookAndFeel.Colors.IconWarning))
                } else if (stagedNode.warningBar) {
                    // The height is reduced by one, so the row's last pixel is left unpainted.
                    indices.add(Index(bounds.y, bounds.height - 1, IgnitionLookAndFeel.Colors.IconWarning))
                } else if (stagedNode.errorBar) {
                    indices.add(Index(bounds.y, bounds.height - 1, IgnitionLookAndFeel.Colors.IconNegative))
                }
            }
        }

        barComponent.indices = indices
    }

    private class BarComponent : Component() {
        var indices = listOf<Index>()
            set(value) {
                field = value
                repaint()
            }

        override fun paint(g: Graphics?) {
            super.paint(g)

            // The whole strip is cleared first, so bands from an earlier list do not remain.
            g?.color = IgnitionLookAndFeel.Colors.Background
            g?.fillRect(0, 0, width, height)

            indices.forEach {
                g?.color = it.color
                g?.fillRect(0, it.y, width, it.height)
            }
        }
    }
}
