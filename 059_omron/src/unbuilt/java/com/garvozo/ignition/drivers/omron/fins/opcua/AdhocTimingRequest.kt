/*
 * Wraps another Request, passing its priority and execution straight through, then sends ad hoc
 * timing data to the device's sampling diagnostics bus: how long the request was queued before
 * execution began, and how long it ran from then until finishing.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent

internal class AdhocTimingRequest(
    private val request: Request,
    private val device: FinsDeviceAddressSpace,
) : Request {
    override val priority: Request.Priority
        get() = request.priority

    override suspend fun execute(context: Request.ExecutionContext) {
        try {
            request.execute(context)
        } finally {
            // Timing is reported whether the wrapped request succeeds or fails.
            val executionDurationNanos = System.nanoTime() - context.executedAtNanos
            // E.g. queued at 1000, executed at 1500 and finished at 4000 gives 500 ns queued and
            // 2500 ns executing.
            val queueDurationNanos = context.executedAtNanos - context.queuedAtNanos

            device.device.samplingDiagnosticsBus
                .send(
                    SamplingDiagnosticsEvent.AdhocTimingData(
                        queueDurationNanos = queueDurationNanos,
                        executionDurationNanos = executionDurationNanos,
                    ),
                )
        }
    }
}
