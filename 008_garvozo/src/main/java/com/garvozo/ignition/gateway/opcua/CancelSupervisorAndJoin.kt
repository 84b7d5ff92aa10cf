package com.garvozo.ignition.gateway.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

// Cancels the supervisor and joins on its completion.
internal class CancelSupervisorAndJoin : suspend (CoroutineScope) -> Unit {
    /**
     * Returns only after the supervisor's child coroutines have finished.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancellation is cooperative, so this suspends until each child reaches a cancellation
        // point.
        OpcUaModule.supervisor.cancelAndJoin()
    }
}
