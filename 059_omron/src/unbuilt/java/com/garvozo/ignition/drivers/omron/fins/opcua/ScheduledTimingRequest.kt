/*
 * Wraps another Request for scheduled sampling, passing its priority and execution straight
 * through, then sends scheduled timing data to the device's sampling diagnostics bus. The event
 * carries the configured samplingInterval alongside queue time, from queuedAtNanos to
 * executedAtNanos, and execution time, from executedAtNanos to completion.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent

internal class ScheduledTimingRequest(
    private val request: Request,
    private val device: FinsDeviceAddressSpace,
    private val samplingInterval: Long
) : Request {
    override val priority: Request.Priority
        get() = request.priority

    override suspend fun execute(context: Request.ExecutionContext) {
        try {
            request.execute(context)
        } finally {
            // Timing is reported whether the wrapped request succeeds or fails.
            val executionDurationNanos = System.nanoTime() - context.executedAtNanos
            val queueDurationNanos = context.executedAtNanos - context.queuedAtNanos

            // samplingInterval is passed on as given, with no unit conversion here.
            device.device.samplingDiagnosticsBus.send(
                SamplingDiagnosticsEvent.ScheduledTimingData(
                    scheduledInterval = samplingInterval,
                    queueDurationNanos = queueDurationNanos,
                    executionDurationNanos = executionDurationNanos
                )
            )
        }
    }
}
