package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode

/**
 * Keeps the selected nodes whose deletion deletes the nodes below them.
 */
internal object ContainerNodeFilter : (BrowseTreeNode) -> Boolean {
    /**
     * True only for nodes whose deletion also deletes the nodes below them.
     */
    override fun invoke(node: BrowseTreeNode): Boolean = node.isDeleteContainer()
}
