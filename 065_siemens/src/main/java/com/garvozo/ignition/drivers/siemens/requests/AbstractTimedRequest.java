/*
 * Wraps another request so that, when its execution context closes, a sampling diagnostics event
 * is sent first; subclasses provide the bus and build the event from the original context.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;

import org.jspecify.annotations.NonNull;

/**
 * A simple decorator {@link AsyncRequest} that wraps another for the purposes of getting timing information.
 */
public abstract class AbstractTimedRequest implements AsyncRequest {

    private final AsyncRequest request;

    protected AbstractTimedRequest(AsyncRequest request) {
        this.request = request;
    }

    public AsyncRequest request() {
        return request;
    }

    @Override
    public void execute(@NonNull AsyncExecutionContext context) {
        // The wrapped request gets a substitute context that forwards the executor and both
        // timestamps to the real one; only close is extended.
        request.execute(new AsyncExecutionContext() {
            @Override
            public void close() {
                // The event is built from the real context, not this wrapper, and sent before that
                // context closes; if sending throws, the real context is not closed.
                getSamplingDiagnosticsBus().send(getSamplingDiagnosticsEvent(context));
                context.close();
            }

            @Override
            public @NonNull RequestExecutor getRequestExecutor() {
                return context.getRequestExecutor();
            }

            @Override
            public long getQueuedAtNanos() {
                return context.getQueuedAtNanos();
            }

            @Override
            public long getExecutedAtNanos() {
                return context.getExecutedAtNanos();
            }
        });
    }

    @Override
    public @NonNull Priority getPriority() {
        return request.getPriority();
    }

    /**
     * fail goes straight to the wrapped request; no diagnostics event is sent for it.
     */
    @Override
    public final void fail(@NonNull Throwable exception) {
        request.fail(exception);
    }

    protected abstract SamplingDiagnosticsBus getSamplingDiagnosticsBus();

    protected abstract SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(@NonNull AsyncExecutionContext context);
}
