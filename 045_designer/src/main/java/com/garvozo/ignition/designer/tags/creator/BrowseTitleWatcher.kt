/*
 * Suspends collecting the strategy's browse title flow, passing each title to a
 * BrowseTitleCollector bound to the panel.
 */
package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.CoroutineScope

// Follows the strategy's browse title.
internal class BrowseTitleWatcher(
    private val strategy: BrowsePanelStrategy<*>,
    private val panel: MainStagingPanel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        strategy.browseTitle.collect(BrowseTitleCollector(panel))
    }
}
