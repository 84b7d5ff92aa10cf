package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.common.tags.config.CollisionPolicy
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sends each chosen collision policy to the session, then reloads the staging root so the staged
 * tree reflects the policy.
 */
internal class CollisionPolicyCollector(
    private val session: TagCreatorSession,
    private val strategy: BrowsePanelStrategy<*>,
) : FlowCollector<CollisionPolicy> {
    override suspend fun emit(value: CollisionPolicy) {
        // The policy is set before the reload. The next policy is handled only after this reload
        // returns.
        session.changePolicy(value)
        strategy.reloadStagingRoot()
    }
}
