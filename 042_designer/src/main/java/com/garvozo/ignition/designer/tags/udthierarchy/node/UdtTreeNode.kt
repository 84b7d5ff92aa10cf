package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.udthierarchy.node.loader.NodeLoader
import javax.swing.tree.TreeNode

/**
 * A node of the UDT hierarchy tree: a UDT definition, whose children are its instances node and
 * its direct sub types, or a UDT instance, which is a leaf. Children come from [loader], which is
 * given this node's browse info.
 */
internal open class UdtTreeNode(
    parent: TreeNode?,
    private val nodeInfo: NodeBrowseInfo,
    private val loader: NodeLoader<NodeBrowseInfo, UdtTreeNode>,
) : SuspendingTreeNode(parent), InfoNode {

    override fun getInfo(): NodeBrowseInfo = nodeInfo

    /**
     * This node is passed as the parent for the children the loader builds.
     */
    override suspend fun loadChildren(): Result<List<TreeNode>> = loader.loadChildren(this, nodeInfo)

    /**
     * Instances have no children in this tree; definitions always have at least their instances
     * node, so they are never leaves before they are loaded.
     */
    override fun isLeaf(): Boolean = nodeInfo.objectType == TagObjectType.UdtInstance || super.isLeaf()

    /**
     * Instance nodes never take children; definitions always do.
     */
    override fun getAllowsChildren(): Boolean = nodeInfo.objectType != TagObjectType.UdtInstance

    /**
     * Hides the instances node of this definition. [callback] is told that the first child was
     * removed, once the loaded children are filtered.
     */
    suspend fun removeInstances(callback: TreeChange.Callback) {
        // Every child except the instances node stays visible. The notifier runs when the state
        // changes after filtering.
        setFilter({ it !is UdtInstanceTreeNode }, InstancesRemovedNotifier(callback, this))
    }

    override fun toString(): String = nodeInfo.name
}
