package com.garvozo.ignition.designer.tags.udthierarchy.node

import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

/**
 * Represents an intermediate change type that differs from `TreeModelEvent` and `treeModelListener`.
 */
sealed class TreeChange {
    /**
     * Replays this change on the Swing model; DefaultTreeModel expects calls on the event dispatch
     * thread.
     */
    abstract fun apply(model: DefaultTreeModel)

    interface Callback {

        // When async is false the change is expected to be applied before notify returns.
        suspend fun notify(change: TreeChange, async: Boolean = false)

        companion object {
            /**
             * A callback that hands each change and its async flag to [block].
             */
            operator fun invoke(block: suspend (TreeChange, Boolean) -> Unit): Callback = object : Callback {
                override suspend fun notify(change: TreeChange, async: Boolean) = block(change, async)
            }
        }
    }

    class NodesChanged(
        /**
         * The node that changed
         */
        val node: TreeNode,

        /**
         * The indices of [node] that changed
         */
        val indices: IntArray
    ) : TreeChange() {
        override fun apply(model: DefaultTreeModel) {
            model.nodesChanged(node, indices)
        }
    }

    class NodesInserted(
        /**
         * The node whose children were inserted
         */
        val node: TreeNode,

        /**
         * The indices of the inserted children of [node]
         */
        val indices: IntArray
    ) : TreeChange() {
        override fun apply(model: DefaultTreeModel) {
            // Indices must be ascending and the children must already be in node when this is
            // applied.
            model.nodesWereInserted(node, indices)
        }
    }

    class NodesRemoved(
        /**
         * The node whose children were removed
         */
        val node: TreeNode,

        /**
         * The indices of the removed children of [node]
         */
        val indices: IntArray,

        /**
         * The removed nodes
         */
        val nodes: Array<TreeNode>
    ) : TreeChange() {
        override fun apply(model: DefaultTreeModel) {
            // Indices and nodes pair by position and describe the children before removal, so node
            // must no longer contain them.
            model.nodesWereRemoved(node, indices, nodes)
        }
    }

    class NodeStructureChanged(
        /**
         * The node that changed
         */
        val node: TreeNode,
    ) : TreeChange() {
        override fun apply(model: DefaultTreeModel) {
            // Used when per-index changes cannot describe the update; the whole subtree under node
            // is reloaded.
            model.nodeStructureChanged(node)
        }
    }

}
