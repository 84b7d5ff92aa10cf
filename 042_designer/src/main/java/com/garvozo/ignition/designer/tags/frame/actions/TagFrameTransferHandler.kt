/*
 * Handles drag-and-drop and paste for one tag tree inside a frame. setTree attaches the handler to
 * a given tree, replacing the tree made in the constructor, so it should run before any drag
 * reaches that tree. While a drag hovers, canPerformAction paints a yellow outline around the
 * target row, or around the whole tree for the root or blank space. It accepts the drop only for
 * supported flavors and only when the root node grants create rights. Drops and pastes go through
 * the parent's executeDrop, and the tree root is used when no target path is given.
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
import java.awt.Graphics2D
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget

import javax.swing.JComponent
import javax.swing.tree.TreePath

open class TagFrameTransferHandler(context: DesignerContext) : TagTransferHandler(AutoscrollingJTree(), context) {

    fun setTree(tree: AutoscrollingJTree) {
        this.tree = tree
        // The DropTarget registers this handler as the tree's drop listener and accepts copy, move
        // and link actions.
        DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE or DnDConstants.ACTION_LINK, this)
        tree.transferHandler = this
    }

    override fun pathFor(pt: Point): TreePath {
        // Blank space below the rows resolves to the root, so a drop there lands at the top level.
        return tree.getPathForLocation(pt.x, pt.y) ?: TreePath(tree.model.root)
    }

    override fun canPerformAction(
        target: AutoscrollingJTree?,
        flavors: List<DataFlavor>?,
        action: Int,
        location: Point?,
        pathTarget: TreePath?
    ): Boolean {
        // The outline is painted on every check, even when the drop is then refused.
        drawHighlight(pathTarget)
        return isAcceptableDropFlavor(flavors) && canCreate(pathTarget)
    }

    override fun drawHighlight(path: TreePath?) {
        // Repaints only when the hovered path changes or no outline exists yet, not on every mouse
        // move.
        if (path != lastHighlight || rect == null) {
            clearHighlight()
            lastHighlight = path

            // The root has no parent path, so the root and a null path both outline the full tree,
            // shifted to the tree's own origin.
            rect = if (path != null && path.parentPath != null)
                tree.getPathBounds(path)
            else
                tree.bounds.apply { x = 0; y = 0 }

            val g = tree.graphics as Graphics2D
            g.color = Color.YELLOW
            g.stroke = highlightStroke


            g.drawRect(rect.x, rect.y, rect.width, rect.height)
            // The Graphics object comes from getGraphics, so it is disposed here once the outline
            // is drawn.
            g.dispose()
            // After drawing, the stored rect grows by one pixel on each side, so it is larger than
            // the outline itself.
            rect.x--
            rect.y--
            rect.width += 2
            rect.height += 2
        }
    }

    protected open fun canCreate(target: TreePath?): Boolean {
        (tree.model.root as? RootFrameNode)?.let {
            // Ignores the target path and checks only the provider rights on the root; missing
            // properties or rights give false.
            return it.providerProps?.editRights?.canCreate() == true
        }
        return false
    }

    override fun importData(comp: JComponent?, t: Transferable?): Boolean {
        // Paste targets the current selection; executeDrop swaps a null selection for the root.
        return executeDrop(tree, t, tree.selectionPath, NodeListTransferable.getAction(t))
    }

    override fun executeDrop(
        tree: AutoscrollingJTree?,
        transferable: Transferable?,
        parentTreePath: TreePath?,
        action: Int
    ): Boolean {
        return super.executeDrop(
            tree,
            transferable,
            parentTreePath ?: tree?.model?.root?.let { TreePath(it) },
            action
        )
    }

    override fun getTypesNode(node: BrowseTreeNode?): BrowseTreeNode? {
        // Ignores its argument; every node maps to the root when the root is a RootFrameNode,
        // otherwise to null.
        return tree.model.root as? RootFrameNode
    }

    override fun isTagNode(node: Any?): Boolean {
        return node is TagTreeNode
    }
}
