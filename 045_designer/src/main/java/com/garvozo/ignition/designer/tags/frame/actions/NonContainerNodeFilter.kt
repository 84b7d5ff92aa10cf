package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.types.TagObjectType

/**
 * Whether deleting the node deletes nodes below it too: folders, UDT definitions and instances.
 */
internal fun BrowseTreeNode.isDeleteContainer(): Boolean =
    tagType == TagObjectType.Folder || tagType.isComplexTag

/**
 * Keeps the selected nodes that have nothing below them.
 */
internal object NonContainerNodeFilter : (BrowseTreeNode) -> Boolean {
    /**
     * Negates isDeleteContainer: folders and complex tags are dropped, and every other node type
     * is kept.
     */
    override fun invoke(node: BrowseTreeNode): Boolean = !node.isDeleteContainer()
}
