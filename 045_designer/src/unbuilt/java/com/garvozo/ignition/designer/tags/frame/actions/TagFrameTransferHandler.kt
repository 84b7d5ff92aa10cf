/*
 * Handles drag and drop onto the tag frame's tree. It starts with a placeholder tree, which
 * setTree must replace before drops work. While dragging, canPerformAction draws a yellow
 * highlight on the hovered node and accepts the drop only when the flavor is acceptable and the
 * root's provider grants create rights. On a drop, the current selection, or the root when nothing
 * is selected, becomes the parent passed to the inherited drop logic. Type lookups always resolve
 * to the root frame node.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.tree.TagTransferHandler
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode

import java.awt.Color
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.Graphics2D

import javax.swing.JComponent
import javax.swing.tree.TreePath

open class TagFrameTransferHandler(context: DesignerContext) :
    TagTransferHandler(AutoscrollingJTree(), context) {

    // replaces the placeholder tree and registers this handler as its drop target
    fun setTree(tree: AutoscrollingJTree) {
        this.tree = tree

        DropTarget(
            tree,
            DnDConstants.ACTION_COPY_OR_MOVE or DnDConstants.ACTION_LINK,
            this
        )

        tree.setTransferHandler(this)
    }

    protected open fun pathFor(pt: Point): TreePath {
        val pathForLocation = tree.getPathForLocation(pt.x, pt.y)
        // Points over no row fall back to the root, so the whole tree is a drop target.
        return pathForLocation ?: TreePath(tree.model.root)
    }

    override fun canPerformAction(
        target: AutoscrollingJTree?,
        flavors: List<DataFlavor>?,
        action: Int,
        location: Point?,
        pathTarget: TreePath?
    ): Boolean {

        // Highlighting happens first, even when the drop is then refused.
        drawHighlight(pathTarget)
        return isAcceptableDropFlavor(flavors) && canCreate(pathTarget)
    }

    override fun drawHighlight(path: TreePath?) {
        // don't re-draw if it's already drawn here
        if (path != lastHighlight || rect == null) {
            clearHighlight()
            lastHighlight = path

            // A null path or the root highlights the whole tree; the bounds are moved to 0,0
            // because the tree draws in its own coordinates.
            rect = if (path == null || path.parentPath == null) {
                tree.bounds
                    .apply {
                        x = 0
                        y = 0
                    }
            } else {
                tree.getPathBounds(path)
            }

            val d = (tree.graphics as Graphics2D)

            d.color = Color.YELLOW
            d.stroke = highlightStroke
            d.drawRect(rect.x, rect.y, rect.width, rect.height)
            // The graphics object comes from the tree, so it is disposed right after drawing.
            d.dispose()

            // The stored rect grows one pixel on every side, so 10,20,100x16 becomes 9,19,102x18.
            rect.apply {
                x -= 1
                y -= 1
                width += 2
                height += 2
            }
        }
    }

    /*
        The target is ignored: if the frame's provider allows creating tags, every drop target does.
     */
    protected open fun canCreate(target: TreePath?): Boolean {
        return (tree.model.root as? RootFrameNode)?.providerProps?.editRights?.canCreate() ?: false
    }

    override fun importData(comp: JComponent?, t: Transferable?): Boolean {
        // The drop goes to the tree's current selection, with the copy or move action read from
        // the transferable.
        return executeDrop(tree, t, tree.selectionPath, NodeListTransferable.getAction(t))
    }

    override fun executeDrop(
        tree: AutoscrollingJTree?,
        transferable: Transferable?,
        parentTreePath: TreePath?,
        action: Int
    ): Boolean {
        // A null parent falls back to the root path; if the tree or its root is null, null is
        // passed on.
        val path = parentTreePath ?: tree?.model?.root?.let { TreePath(it) }
        return super.executeDrop(tree, transferable, path, action)
    }

    override fun getTypesNode(node: BrowseTreeNode?): BrowseTreeNode? {
        // The node is ignored; the root is returned when it is a RootFrameNode, otherwise null.
        return tree.model.root as? RootFrameNode
    }

    override fun isTagNode(node: Any?): Boolean {
        return node is TagTreeNode
    }
}
