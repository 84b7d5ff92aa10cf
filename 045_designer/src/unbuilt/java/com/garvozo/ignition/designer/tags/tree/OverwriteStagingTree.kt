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

/**
 * A wrapper for [StagingTree] that draws a narrow bar beside the tree, marking rows whose
 * nodes have a warning or an error. A node can have both, in which case its row is marked
 * with both colors.
 */
class OverwriteStagingTree(val tree: StagingTree) : JPanel(MigLayout("ins 0, fill, gap 0")) {

    /**
     * One colored mark in the bar, placed in tree pixel coordinates; y and height come straight
     * from the row's path bounds.
     */
    data class Index(val y: Int, val height: Int, val color: Color)

    private val barComponent: BarComponent = BarComponent()

    init {
        /**
         * The bar is fixed at 3 pixels wide and stretches to the tree's full height so its y
         * values line up with the tree rows.
         */
        add(barComponent, "width 3!, growy")
        add(tree, "push, grow")

        /**
         * A row height of zero lets each row size itself from the renderer instead of a fixed
         * height.
         */
        tree.rowHeight = 0
        /**
         * Marks are rebuilt whenever a node changes, because warning and error flags can change
         * without any expansion.
         */
        tree.tagModel.setTreeNodeChangedListener {
            updateIndices()
        }
        /**
         * Expanding or collapsing shifts the rows below, so every mark's y must be recomputed.
         */
        tree.addTreeExpansionListener(
            object : TreeExpansionListener {
                override fun treeExpanded(event: TreeExpansionEvent?) {
                    updateIndices()
                }

                override fun treeCollapsed(event: TreeExpansionEvent?) {
                    updateIndices()
                }
            },
        )
    }

    /**
     * Place error indices in the bar, corresponding to some of the nodes in the tree.
     */
     private fun updateIndices() {
        val indices = ArrayList<Index>()
        val rows = tree.rowCount
        repeat(rows) { row ->
            val path = tree.getPathForRow(row)
            val stagedNode = path?.lastPathComponent as? StagingNode
            val bounds = tree.getPathBounds(path)

            // Rows without bounds or without a staging node get no mark
            if (bounds != null && stagedNode != null) {
                // let's place a yellow or red indicator mark next to this node

                // If both a warning and error bar
                if (stagedNode.warningBar && stagedNode.errorBar) {
                    // both error and warning
                    val height = (bounds.height - 1) / 2
                    // For a row 21 pixels tall, each half is (21 - 1) / 2 = 10: error at y..y+9,
                    // warning at y+10..y+19, leaving the last pixel as a gap.
                    val y = bounds.y
                    indices.add(Index(y = y, height = height, color = IgnitionLookAndFeel.Colors.IconNegative))
                    indices.add(Index(y = bounds.y + height, height = height, color = IgnitionLookAndFeel.Colors.IconWarning))

                    // If just a warning bar
                } else if (stagedNode.warningBar) {
                    // One pixel less than the row height leaves a gap so marks on adjacent rows do
                    // not merge.
                    indices.add(Index(bounds.y, bounds.height - 1, IgnitionLookAndFeel.Colors.IconWarning))

                    // If just an error bar
                } else if (stagedNode.errorBar) {
                    indices.add(Index(bounds.y, bounds.height - 1, IgnitionLookAndFeel.Colors.IconNegative))
                }
            }
        }

        // Replacing the list triggers a repaint through the setter below.
        barComponent.indices = indices
    }

    /**
     * Handles drawing the bars, and setting the indicator color
     */
    private class BarComponent : Component() {
        var indices: List<Index> = emptyList()
            set(value) {
                field = value
                // Repainting on every assignment keeps the bar in step without callers having to
                // ask for it.
                repaint()
            }

        override fun paint(g: Graphics?) {
            super.paint(g)

            // first make sure we paint the background so that it's nice and clean
            g?.color = IgnitionLookAndFeel.Colors.Background
            // The background is filled first so marks from a previous list do not remain.
            g?.fillRect(0, 0, width, height)
            for (index in indices) {
                g?.color = index.color
                g?.fillRect(0, index.y, width, index.height)
            }
        }
    }
}
