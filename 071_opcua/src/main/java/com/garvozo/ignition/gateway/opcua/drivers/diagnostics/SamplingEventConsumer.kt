/*
 * Reads diagnostics events from the address space's channel one at a time and applies each one to
 * the timers and counters held by the sampling event manager. Timing events feed the aggregate
 * timers, and scheduled ones also feed a per-interval timer. A sampling group change adds nodes
 * for the new groups and restarts the aggregate statistics. A metrics request is answered with a
 * snapshot built from that same shared state.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.TimeUnit

/**
 * Coroutine-based consumer for diagnostics channel
 * - Updates metrics for sampling events
 * - Resolves any waiting GetSamplingMetrics calls
 * - Adds new SamplingGroup objects beneath Diagnostics/Sampling
 */
internal class SamplingEventConsumer(
    private val addressSpace: SamplingDiagnosticsAddressSpace,
    private val manager: SamplingDiagnosticsAddressSpace.SamplingEventManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // One coroutine handles every event in turn, so timer updates, resets and snapshots made
        // here never overlap each other.
        for (event in addressSpace.diagnosticsChannel) {
            when (event) {
                is SamplingDiagnosticsEvent.AdhocTimingData -> {
                    // Adhoc reads belong to no sampling interval, so only the aggregate timers
                    // record them.
                    manager.aggregateQueueTimer.timer.update(event.queueDurationNanos, TimeUnit.NANOSECONDS)
                    manager.aggregateExecutionTimer.timer.update(event.executionDurationNanos, TimeUnit.NANOSECONDS)
                }
                is SamplingDiagnosticsEvent.ScheduledTimingData -> {
                    val interval = event.samplingInterval
                    // The first event for an interval creates that interval's timer. For example,
                    // the first 1000 ms event creates the 1000 ms queue timer. Every scheduled
                    // event is recorded twice, once per interval and once in the aggregate.
                    manager.queueTimers.computeIfAbsent(interval, ScheduledQueueTimerFactory).update(event.queueDurationNanos, TimeUnit.NANOSECONDS)
                    manager.aggregateQueueTimer.timer.update(event.queueDurationNanos, TimeUnit.NANOSECONDS)
                    manager.executionTimers.computeIfAbsent(interval, ScheduledExecutionTimerFactory).update(event.executionDurationNanos, TimeUnit.NANOSECONDS)
                    manager.aggregateExecutionTimer.timer.update(event.executionDurationNanos, TimeUnit.NANOSECONDS)
                }
                is SamplingDiagnosticsEvent.SamplingGroupChange -> {
                    // The group nodes are added before the reset, so a later metrics request can
                    // see both the new groups and the fresh counters.
                    addressSpace.addSamplingGroupNodes(event.samplingGroups)
                    //Reset metrics
                    manager.aggregateRequestCount.set(event.samplingGroups.stream().mapToInt { it.requestCount }.sum().toLong())
                    manager.aggregateQueueTimer.reset()
                    manager.aggregateExecutionTimer.reset()
                }
                is SamplingDiagnosticsEvent.GetSamplingMetrics -> {
                    val metrics = SamplingMetrics(
                        SamplingMetrics.AggregateStats(
                            manager.aggregateRequestCount.toInt(),
                            addressSpace.deviceContext.subscriptionModel.getDataItems(addressSpace.deviceContext.name).size,
                            manager.aggregateExecutionTimer.snapshot,
                            manager.aggregateExecutionTimer.meanRate,
                            manager.aggregateExecutionTimer.oneMinuteRate
                        ),
                        addressSpace.samplingGroupObjects.map { it.getSamplingGroupStats() }
                    )
                    // Completing the deferred wakes any AwaitSamplingMetrics suspended on this
                    // event.
                    event.metrics.complete(metrics)
                }
                else -> {}
            }
        }
    }
}
