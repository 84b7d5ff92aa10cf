package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo

/**
 * A node that represents a staged non-folder object.
 */
internal class ImmutableNode(info: NodeBrowseInfo?, parent: BrowseTreeNode?) : AbstractStagingNode(info, parent) {
    /**
     * Do nothing, as we are not adding children
     */
    override fun addChildNode(node: BrowseTreeNode) {}

    /**
     * Do nothing, as we are not adding/removing children
     */
    override fun removeChildren(nodes: List<BrowseTreeNode>) {}

    /**
     * This node never has children to browse
     */
    override fun executeChildrenBrowse(): List<BrowseTreeNode> {
        // An empty list means expanding this node never starts a browse.
        return listOf()
    }
}
