package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.PathTree
import com.garvozo.ignition.common.tags.model.TagPath

/**
 * Keeps a node only when it is still in [delTree] and no selected node above it is: deleting that
 * one deletes this one already.
 */
internal class TopmostDeletedNodeFilter(
    private val delTree: PathTree<TagPath, BrowseTreeNode>,
) : (BrowseTreeNode) -> Boolean {
    override fun invoke(node: BrowseTreeNode): Boolean {
        val values = delTree.getValuesOfPath(node.tagPath)
        // The last value is this path's own entry and is compared by identity. Any non-null value
        // before it means a selected ancestor is deleted.
        return values.last() === node && values.dropLast(1).all { it == null }
    }
}
