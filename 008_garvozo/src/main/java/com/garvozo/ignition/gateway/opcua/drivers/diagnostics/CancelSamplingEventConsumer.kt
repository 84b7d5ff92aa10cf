package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels the event manager's job and waits for it to finish.
 */
internal class CancelSamplingEventConsumer(
    private val manager: SamplingDiagnosticsAddressSpace.SamplingEventManager,
) : suspend (CoroutineScope) -> Unit {
    /**
     * With a null job this returns at once without waiting; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // cancelAndJoin suspends until the job has completed, so once this returns no further
        // events are folded into the timers.
        manager.job?.cancelAndJoin()
    }
}
