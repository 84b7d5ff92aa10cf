/*
 * Supplies AbstractTimedRequest with the diagnostics bus and a scheduled timing event that carries
 * the sampling interval next to the queue and execution durations measured from the context.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;

import org.jspecify.annotations.NonNull;

/**
 * Wrapper class for an {@link AsyncRequest} that computes timing data needed
 * to report scheduled sampling measurements.
 */
public class TimedScheduledRequest extends AbstractTimedRequest {

    /**
     * The sampling interval is passed into each timing event unchanged.
     */
    private final long samplingInterval;
    private final SamplingDiagnosticsBus samplingDiagnosticsBus;

    public TimedScheduledRequest(
            AsyncRequest request,
            long samplingInterval,
            SamplingDiagnosticsBus samplingDiagnosticsBus) {

        super(request);
        this.samplingInterval = samplingInterval;
        this.samplingDiagnosticsBus = samplingDiagnosticsBus;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return samplingDiagnosticsBus;
    }

    @Override
    protected SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(AsyncRequest.@NonNull AsyncExecutionContext context) {
        // Execution is timed up to this call, so it covers all work done before the event is
        // built. For example, queued at 2,000 ns, executed at 2,500 ns and called at 7,500 ns
        // gives 500 ns queued and 5,000 ns executing.
        long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();
        long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();
        return new SamplingDiagnosticsEvent.ScheduledTimingData(this.samplingInterval, queueDurationNanos, executionDurationNanos);
    }
}
