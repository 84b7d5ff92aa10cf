package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.model.TagPath

/**
 * The path of a node to delete.
 */
internal object NodeTagPathMapper : (BrowseTreeNode) -> TagPath {
    /**
     * Each node becomes just its tag path; the node itself is not kept.
     */
    override fun invoke(node: BrowseTreeNode): TagPath = node.tagPath
}
