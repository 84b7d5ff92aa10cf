/*
 * Times a scheduled request with the same queue and execution arithmetic as the ad hoc variant. It
 * also copies the sampling interval it was built with into every event sent to its bus.
 */
package com.garvozo.ignition.drivers.micro800.diagnostics.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import org.jetbrains.annotations.NotNull;

public class TimedScheduledRequest extends AbstractTimedRequest {

    /**
     * This value is stored unchanged and only passed into each event; nothing here checks its
     * range or sets its unit.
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
    protected SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(@NotNull AsyncExecutionContext context) {
        long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();
        // Measured to the close call; for example, executed at 4,000 ns and closed at 9,500 ns
        // gives 5,500 ns.
        long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();

        return new SamplingDiagnosticsEvent.ScheduledTimingData(samplingInterval, queueDurationNanos, executionDurationNanos);
    }
}
