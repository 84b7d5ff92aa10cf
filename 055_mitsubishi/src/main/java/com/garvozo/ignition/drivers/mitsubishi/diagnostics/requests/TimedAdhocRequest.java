/*
 * Times an on-demand request and reports its queue wait and execution time to the given bus as ad
 * hoc timing data.
 */
package com.garvozo.ignition.drivers.mitsubishi.diagnostics.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import org.jspecify.annotations.NonNull;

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
    public SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(@NonNull AsyncExecutionContext context) {
        // Both values are in nanoseconds. For example, queued at 1,000, executed at 4,000 and
        // closed at 10,000 gives a queue time of 3,000 and an execution time of 6,000.
        long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();
        long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();

        return new SamplingDiagnosticsEvent.AdhocTimingData(queueDurationNanos, executionDurationNanos);
    }
}
