/*
 * Supplies AbstractTimedRequest with the diagnostics bus and an ad hoc timing event built from the
 * request's queued and executed timestamps.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;

import org.jspecify.annotations.NonNull;

/**
 * Wrapper class for an {@link AsyncRequest} that computes timing data needed
 * to report adhoc sampling measurements.
 */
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
    protected SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(AsyncRequest.@NonNull AsyncExecutionContext context) {
        // The queue time runs from queuing to the start of execution, and the execution time from
        // that start until this call. For example, queued at 1,000 ns, executed at 4,000 ns and
        // called at 9,000 ns gives 3,000 ns queued and 5,000 ns executing.
        long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();
        long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();
        return new SamplingDiagnosticsEvent.AdhocTimingData(queueDurationNanos, executionDurationNanos);
    }
}
