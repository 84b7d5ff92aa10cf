package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

// Cancels the address space's supervisor job and waits for its children to finish.
internal class DynamicAddressSpaceSupervisorCancellation(
    private val space: DynamicAddressSpace,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused. Cancelling the supervisor also cancels every job started under
     * it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // cancelAndJoin suspends until every child of the supervisor has completed, so the
        // shutdown is not done until all outstanding work has ended.
        space.supervisor.cancelAndJoin()
    }
}
