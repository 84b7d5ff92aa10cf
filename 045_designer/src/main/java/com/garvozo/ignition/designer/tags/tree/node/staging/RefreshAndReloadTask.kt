package com.garvozo.ignition.designer.tags.tree.node.staging

import kotlinx.coroutines.CoroutineScope

// Refreshes the node's info up to the root, then reloads the node.
internal class RefreshAndReloadTask(
    private val node: StagingNode,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Ancestors are refreshed before the reload, so the reload runs against current info.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        node.refreshInfo(true)
        // Both calls run in sequence, so reload starts only after refreshInfo has returned.
        node.reload()
    }
}
