package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Awaits the reply to a [GetSamplingMetrics][SamplingDiagnosticsEvent.GetSamplingMetrics]
 * request posted to the diagnostics bus, returning the collected metrics.
 */
internal class AwaitSamplingMetrics(
    private val event: SamplingDiagnosticsEvent.GetSamplingMetrics,
) : suspend (CoroutineScope) -> SamplingMetrics {
    /**
     * Suspends until the event manager handles the request; if the event was never delivered, this
     * waits indefinitely.
     */
    override suspend fun invoke(scope: CoroutineScope): SamplingMetrics =
        event.metrics.await()
}
