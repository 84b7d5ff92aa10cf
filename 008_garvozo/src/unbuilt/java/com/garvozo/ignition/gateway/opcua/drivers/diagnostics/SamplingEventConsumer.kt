package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.codahale.metrics.Timer
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.TimeUnit

/**
 * Drains the address space's diagnostics channel and folds sampling diagnostics events
 * into the per-interval and aggregate timers of the [SamplingDiagnosticsAddressSpace.SamplingEventManager],
 * updating the sampling group nodes on group changes and answering metrics requests.
 */
internal class SamplingEventConsumer(
    private val space: SamplingDiagnosticsAddressSpace,
    private val manager: SamplingDiagnosticsAddressSpace.SamplingEventManager,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Events are handled one at a time in arrival order, so timer updates, resets and metrics
     * snapshots never interleave within this consumer. An exception in any branch ends the loop
     * and stops draining.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val diagnosticsChannelIterator = space.diagnosticsChannel.iterator()
        // hasNext suspends while the channel is empty and returns false only once the channel is
        // closed, so this loop runs for the channel's lifetime.
        while (diagnosticsChannelIterator.hasNext()) {
            // Does not suspend, because hasNext has already received the element.
            val event = diagnosticsChannelIterator.next()
            // Unmatched event types fall to the else branch and are dropped without a reply.
            when (event) {
                is SamplingDiagnosticsEvent.AdhocTimingData -> {
                    // Ad hoc events have no sampling interval, so they feed only the aggregate
                    // timers.
                    manager.aggregateQueueTimer.timer.update(event.queueDurationNanos, TimeUnit.NANOSECONDS)
                    manager.aggregateExecutionTimer.timer.update(event.executionDurationNanos, TimeUnit.NANOSECONDS)
                }

                is SamplingDiagnosticsEvent.ScheduledTimingData -> {
                    // Create/fetch a dropwizard Timer for the published interval and update it with the just collected queue duration
                    manager.queueTimers.computeIfAbsent(event.samplingInterval) { Timer() }
                        .update(event.queueDurationNanos, TimeUnit.NANOSECONDS)
                    // Each scheduled event counts twice: once in its interval's timer and once in
                    // the aggregate.
                    manager.aggregateQueueTimer.timer.update(event.queueDurationNanos, TimeUnit.NANOSECONDS)

                    // Create/fetch a dropwizard Timer for the published interval and update it with the just collected exec duration
                    manager.executionTimers.computeIfAbsent(event.samplingInterval) { Timer() }
                        .update(event.executionDurationNanos, TimeUnit.NANOSECONDS)
                    // Per-interval timers are never removed here, even when a group change drops
                    // that interval.
                    manager.aggregateExecutionTimer.timer.update(event.executionDurationNanos, TimeUnit.NANOSECONDS)
                }

                is SamplingDiagnosticsEvent.SamplingGroupChange -> {
                    // Something changed re: sampling groups
                    space.addSamplingGroupNodes(event.samplingGroups)
                    // The aggregate request count is replaced, not added to, with the sum over the
                    // new set of groups; an empty set gives zero.
                    manager.aggregateRequestCount.set(event.samplingGroups.sumBy { it.requestCount }.toLong())

                    // Reset each of the aggregate timers
                    manager.aggregateQueueTimer.reset()
                    // The aggregates restart on every group change so their figures reflect only
                    // the current grouping.
                    manager.aggregateExecutionTimer.reset()
                }

                is SamplingDiagnosticsEvent.GetSamplingMetrics -> {
                    // Monitored items are counted at request time, not tracked through events.
                    val monitoredItemCount = space.deviceContext.subscriptionModel.getDataItems(space.deviceContext.name).size
                    // The request count is stored as a Long and narrowed with toInt, so values
                    // above Int.MAX_VALUE wrap.
                    val aggregateStats = SamplingMetrics.AggregateStats(
                        manager.aggregateRequestCount.get().toInt(),
                        monitoredItemCount,
                        manager.aggregateExecutionTimer.snapshot,
                        manager.aggregateExecutionTimer.meanRate,
                        manager.aggregateExecutionTimer.oneMinuteRate,
                    )

                    // Per-group stats are taken from whatever group objects exist when the request
                    // is processed.
                    val groupStats = space.samplingGroupObjects.map { it.getSamplingGroupStats() }

                    // Aggregate and group stats come from the same pass of this consumer, so no
                    // event can land between them.
                    val samplingMetrics = SamplingMetrics(
                        aggregateStats,
                        groupStats
                    )

                    // Completing the deferred here resumes whoever is awaiting this request.
                    event.metrics.complete(samplingMetrics)
                }

                else -> { /* Ignore other events */
                }
            }
        }
    }
}
