/*
 * Wraps another Request, delegating its priority and execution. After each run it sends
 * ScheduledTimingData to the device's sampling diagnostics bus, holding its sampling interval,
 * queue wait and execution time.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent

class ScheduledTimingRequest(private val delegate: Request, private val addressSpace: FinsDeviceAddressSpace, private val samplingInterval: Long) : Request {
    override val priority: Request.Priority
        get() = delegate.priority
    override suspend fun execute(context: Request.ExecutionContext) {
        try {
            delegate.execute(context)
        } finally {
            val executedAtNanos = System.nanoTime()
            // Queueing ends at the context's executedAtNanos. For example, queued at 2,000 ns and
            // started at 2,600 ns gives 600 ns, and execution is then measured from that point to
            // now.
            val queueDurationNanos = context.executedAtNanos - context.queuedAtNanos
            val executionDurationNanos = executedAtNanos - context.executedAtNanos
            with(addressSpace.device) {
                samplingDiagnosticsBus.send(SamplingDiagnosticsEvent.ScheduledTimingData(samplingInterval, queueDurationNanos, executionDurationNanos))
            }
        }
    }
}
