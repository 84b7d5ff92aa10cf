/*
 * Acts as a childless leaf labelled "Loading" that, while active, keeps reporting index 0 of its
 * parent as changed every 100 ms through the callback. activate launches that loop in the given
 * scope, and deactivate cancels it and waits for it to end. Both run under one mutex, so they
 * never overlap and only one loop runs at a time.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import javax.swing.tree.TreeNode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class LoadingSuspendingTreeNode(
    private val parent: SuspendingTreeNode
) : SuspendingTreeNode(parent) {

    private val jobMutex = Mutex()
    private var runningJob: Job? = null

    override fun isLeaf(): Boolean = true
    override fun getAllowsChildren(): Boolean = false

    override suspend fun loadChildren(): Result<List<TreeNode>> {
        return Result.success<List<TreeNode>>(emptyList())
    }

    /**
     * Returning itself means loading or error requests on this node never create a new node.
     */
    override fun createLoadingNode(): SuspendingTreeNode = this
    override fun createErrorNode(throwable: Throwable): SuspendingTreeNode = this

    override fun toString(): String = "Loading"

    override suspend fun activate(scope: CoroutineScope, callback: TreeChange.Callback) {
        jobMutex.withLock {
            val existingJob = this.runningJob
            // A still-active job makes repeated activate calls a no-op; a finished or cancelled
            // job is replaced.
            if (existingJob?.isActive == true) return

            // Repeatedly signal the parent's first child as changed while loading
            runningJob = scope.launch {
                while (isActive) {
                    val change = TreeChange.NodesChanged(
                        node = this@LoadingSuspendingTreeNode.parent,
                        indices = intArrayOf(0)
                    )
                    callback.notify(change)

                    // The delay is also a cancellation point, so cancelAndJoin in deactivate ends
                    // the loop here.
                    delay(100)
                }
            }
        }
    }

    override suspend fun deactivate() {
        jobMutex.withLock {
            // Joining while holding the mutex makes a later activate wait until the old loop has
            // fully stopped.
            runningJob?.cancelAndJoin()
        }
    }
}
