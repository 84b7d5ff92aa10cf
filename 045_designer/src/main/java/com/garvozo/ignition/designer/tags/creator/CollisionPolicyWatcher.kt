/*
 * Suspends collecting the import panel's collision policy flow, handing each policy to a
 * CollisionPolicyCollector built from the session and strategy.
 */
package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.CoroutineScope

// Follows the collision policy chosen in the import action panel.
internal class CollisionPolicyWatcher(
    private val importActionPanel: MainStagingPanel.ImportActionPanel,
    private val session: TagCreatorSession,
    private val strategy: BrowsePanelStrategy<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs until the flow completes or the scope is cancelled.
        importActionPanel.collisionPolicy.collect(
            CollisionPolicyCollector(session, strategy)
        )
    }
}
