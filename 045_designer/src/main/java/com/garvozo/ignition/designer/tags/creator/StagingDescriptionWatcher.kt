/*
 * Sends every staging description the strategy emits to a collector built on the main panel,
 * suspending until that flow ends.
 */
package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.CoroutineScope

internal class StagingDescriptionWatcher(
    private val strategy: BrowsePanelStrategy<*>,
    private val mainPanel: MainStagingPanel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        strategy.stagingDescription.collect(StagingDescriptionCollector(mainPanel))
    }
}
