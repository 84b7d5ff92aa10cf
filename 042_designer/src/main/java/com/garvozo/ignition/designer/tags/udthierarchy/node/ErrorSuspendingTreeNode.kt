/*
 * Shows a load failure as a leaf node labelled with the throwable's message, or "Error" when the
 * message is null.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import javax.swing.tree.TreeNode

internal class ErrorSuspendingTreeNode(
    parent: TreeNode?,
    val throwable: Throwable
) : SuspendingTreeNode(parent) {
    /**
     * Succeeds at once with no children.
     */
    override suspend fun loadChildren(): Result<List<TreeNode>> {
        return Result.success(emptyList())
    }

    /**
     * Returns itself instead of wrapping the new throwable in another node.
     */
    override fun createErrorNode(throwable: Throwable): SuspendingTreeNode {
        return this
    }

    override fun getAllowsChildren(): Boolean {
        return false
    }

    override fun isLeaf(): Boolean {
        return true
    }

    override fun toString(): String {
        return throwable.message ?: "Error"
    }
}
