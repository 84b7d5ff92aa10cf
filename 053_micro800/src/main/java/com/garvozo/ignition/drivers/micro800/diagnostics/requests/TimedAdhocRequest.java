/*
 * Times an ad hoc request and sends two values to the bus given at construction: how long the
 * request waited in the queue and how long it then ran.
 */
package com.garvozo.ignition.drivers.micro800.diagnostics.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import org.jetbrains.annotations.NotNull;

public class TimedAdhocRequest extends AbstractTimedRequest {

    private final SamplingDiagnosticsBus samplingDiagnosticsBus;

    public TimedAdhocRequest(AsyncRequest request, SamplingDiagnosticsBus samplingDiagnosticsBus) {
        super(request);
        this.samplingDiagnosticsBus = samplingDiagnosticsBus;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return samplingDiagnosticsBus;
    }

    @Override
    protected SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(@NotNull AsyncExecutionContext context) {
        // Queue time is the gap from queueing to the start of execution; for example, queued at
        // 1,000 ns and executed at 4,000 ns gives 3,000 ns.
        long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();
        // This runs inside the delegate's close, so "now" is when the wrapped request finished.
        long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();

        return new SamplingDiagnosticsEvent.AdhocTimingData(queueDurationNanos, executionDurationNanos);
    }
}
