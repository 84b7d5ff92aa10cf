package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends coroutine until the metrics of the given event have been completed
 */
internal class AwaitSamplingMetrics(
    private val event: SamplingDiagnosticsEvent.GetSamplingMetrics,
) : suspend (CoroutineScope) -> SamplingMetrics {

    /**
     * Suspends until the diagnostics consumer completes the metrics; if no consumer ever handles
     * the event, this never returns.
     */
    override suspend fun invoke(scope: CoroutineScope): SamplingMetrics = event.metrics.await()
}
