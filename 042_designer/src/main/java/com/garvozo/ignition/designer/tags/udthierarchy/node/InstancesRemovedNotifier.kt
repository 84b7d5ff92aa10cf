/*
 * Reports a removal to the callback when a node's state changes to Loaded and its first entry is
 * an UdtInstanceTreeNode.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import javax.swing.tree.TreeNode

internal class InstancesRemovedNotifier(
    private val callback: TreeChange.Callback,
    private val parent: UdtTreeNode
) : suspend (SuspendingTreeNode.State, SuspendingTreeNode.State) -> Unit {

    override suspend operator fun invoke(previous: SuspendingTreeNode.State, state: SuspendingTreeNode.State) {
        if (state is SuspendingTreeNode.State.Loaded) {
            val node = state.first as? UdtInstanceTreeNode ?: return
            // The change names the parent, index 0 and that single node.
            val change = TreeChange.NodesRemoved(this.parent, intArrayOf(0), arrayOf<TreeNode>(node))
            callback.notify(change)
        }
    }

}
