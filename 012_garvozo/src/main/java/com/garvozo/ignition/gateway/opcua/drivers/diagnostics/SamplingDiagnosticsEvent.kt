package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics

import kotlinx.coroutines.CompletableDeferred

/**
 * The messages a device sends on its SamplingDiagnosticsBus to the sampling diagnostics address
 * space: request timings, changes of its sampling groups, and a request for the current metrics.
 */
sealed class SamplingDiagnosticsEvent {

    /**
     * Timings of one request made outside any schedule (a read or write on demand).
     */
    data class AdhocTimingData(
        val queueDurationNanos: Long,
        val executionDurationNanos: Long,
    ) : SamplingDiagnosticsEvent()

    /**
     * Timings of one scheduled request of the sampling group at samplingInterval (ms).
     */
    data class ScheduledTimingData(
        val samplingInterval: Long,
        val queueDurationNanos: Long,
        val executionDurationNanos: Long,
    ) : SamplingDiagnosticsEvent()

    /**
     * The device's sampling groups after a change of its subscriptions; replaces the previous set.
     */
    data class SamplingGroupChange(
        val samplingGroups: Set<SamplingGroup>,
    ) : SamplingDiagnosticsEvent()

    /**
     * Asks for the current metrics; the receiver completes [metrics] with them.
     */
    class GetSamplingMetrics : SamplingDiagnosticsEvent() {
        /**
         * A fresh deferred per request in a plain class, not a data class, so each request is its
         * own instance compared by identity. The requester awaits it, and it stays pending until
         * the receiver completes it.
         */
        val metrics: CompletableDeferred<SamplingMetrics> = CompletableDeferred()
    }
}
