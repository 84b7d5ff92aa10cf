package com.garvozo.ignition.designer.tags.tree.node.staging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * On each change of the UDT definitions in the session, refreshes the watching node and reloads
 * it, on the event thread since the tree model is changed.
 */
internal class UdtChangeCollector(
    private val node: StagingNode,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The flag is not read: every emission, true or false, triggers one refresh and reload,
        // and emit returns when they are done.
        withContext(Dispatchers.Main, RefreshAndReloadTask(node))
    }
}
