/*
 * Adapts a collector of staging trees to accept strategies, emitting each strategy's tree, or null
 * when it has no staging panel.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.designer.tags.tree.StagingTree

import kotlinx.coroutines.flow.FlowCollector

class StagingTreeCollector(
    private val collector: FlowCollector<StagingTree?>,
) : FlowCollector<BrowsePanelStrategy<*>> {
    override suspend fun emit(value: BrowsePanelStrategy<*>) {
        collector.emit(value.stagingPanel?.stagingTree)
    }
}
