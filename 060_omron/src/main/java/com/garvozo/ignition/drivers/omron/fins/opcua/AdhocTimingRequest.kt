/*
 * Wraps another Request, passing its priority and execution through, and reports to the device's
 * sampling diagnostics bus how long it waited in the queue and how long it ran, as
 * AdhocTimingData.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent

class AdhocTimingRequest(private val delegate: Request, private val addressSpace: FinsDeviceAddressSpace) : Request {
    override val priority: Request.Priority
        get() = delegate.priority
    override suspend fun execute(context: Request.ExecutionContext) {
        try {
            delegate.execute(context)
        } finally {
            // This runs in finally, so timing is reported even when the delegate throws.
            val executedAtNanos = System.nanoTime()
            // The context's executedAtNanos marks where queueing ends; for example, queued at
            // 1,000 ns and started at 1,400 ns gives 400 ns.
            val queueDurationNanos = context.executedAtNanos - context.queuedAtNanos
            val executionDurationNanos = executedAtNanos - context.executedAtNanos
            with(addressSpace.device) {
                samplingDiagnosticsBus.send(SamplingDiagnosticsEvent.AdhocTimingData(queueDurationNanos, executionDurationNanos))
            }
        }
    }
}
