/*
 * Puts a fixed list of children in a browse-style tree node, so loading just returns that list.
 * Installing the node into a model starts the async load at once.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.client.tags.tree.TagTreeModel
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo

import javax.swing.tree.TreeNode

import kotlinx.coroutines.CoroutineScope

/*
 * Tree node whose children are supplied up front instead of being browsed.
 */
internal class UdtParameterNode(
    scope: CoroutineScope,
    parent: BrowseTreeNode?,
    info: NodeBrowseInfo,
    private val children: List<TreeNode>,
) : BrowseSuspendingTreeNode(scope, parent, info) {
    /**
     * The list is returned as given, so loading never fails or reaches a tag source.
     */
    override suspend fun loadChildren(): Result<List<TreeNode>> = Result.success(children)

    override fun install(
        model: TagTreeModel?,
        index: Int,
    ) {
        super.install(model, index)
        // The load starts as soon as the node is in a model, so its children appear without
        // waiting to be expanded.
        maybeBrowseAsync()
    }

    override fun createErrorNode(throwable: Throwable): SuspendingTreeNode = this

    /**
     * An empty list makes this node a leaf, so no expand handle is shown.
     */
    override fun isLeaf(): Boolean = children.isEmpty()
}
