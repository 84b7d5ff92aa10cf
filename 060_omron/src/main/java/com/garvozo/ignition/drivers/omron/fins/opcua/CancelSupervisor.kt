package com.garvozo.ignition.drivers.omron.fins.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels the supervisor job of [addressSpace] and suspends until it has completed.
 */
internal class CancelSupervisor(
    private val addressSpace: FinsDeviceAddressSpace,
) : suspend (CoroutineScope) -> Unit {

    /**
     * join is cancellable, so cancelAndJoin throws CancellationException if the calling coroutine
     * is cancelled while it waits.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancel alone would return while child coroutines are still running; joining makes the
        // caller wait until every child under the supervisor has finished.
        addressSpace.supervisor.cancelAndJoin()
    }
}
