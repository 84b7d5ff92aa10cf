/*
 * Times a request that runs on a sampling schedule. It reports the request's sampling interval
 * together with its queue wait and execution time as scheduled timing data.
 */
package com.garvozo.ignition.drivers.mitsubishi.diagnostics.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import org.jspecify.annotations.NonNull;

public class TimedScheduledRequest extends AbstractTimedRequest {
    /**
     * Copied unchanged into every event; it plays no part in the duration arithmetic.
     */
    private final long samplingInterval;
    private final SamplingDiagnosticsBus samplingDiagnosticsBus;

    public TimedScheduledRequest(AsyncRequest request, long samplingInterval, SamplingDiagnosticsBus samplingDiagnosticsBus) {
        super(request);
        this.samplingInterval = samplingInterval;
        this.samplingDiagnosticsBus = samplingDiagnosticsBus;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return samplingDiagnosticsBus;
    }

    @Override
    protected SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(@NonNull AsyncExecutionContext context) {
        // Same arithmetic as the ad hoc variant: queue time is executed minus queued, and
        // execution time runs from executed until close, which is when this method is called.
        long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();
        long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();

        return new SamplingDiagnosticsEvent.ScheduledTimingData(samplingInterval, queueDurationNanos, executionDurationNanos);
    }
}
