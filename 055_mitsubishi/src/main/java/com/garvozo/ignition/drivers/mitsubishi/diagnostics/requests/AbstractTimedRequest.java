/*
 * Wraps an AsyncRequest so that its completion is timed. The wrapped request runs with a
 * substitute context; when that context is closed, it first sends a sampling diagnostics event to
 * a bus and then closes the caller's context. Subclasses choose the bus and build the event.
 * Priority comes straight from the wrapped request, and the executor and timestamps come straight
 * from the original context.
 */
package com.garvozo.ignition.drivers.mitsubishi.diagnostics.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;

import org.jspecify.annotations.NonNull;

public abstract class AbstractTimedRequest implements AsyncRequest {
    private final AsyncRequest request;

    public AbstractTimedRequest(AsyncRequest request) {
        this.request = request;
    }

    @Override
    public void execute(@NonNull AsyncExecutionContext context) {
        request.execute(new AsyncExecutionContext() {
            @Override
            public void close() {
                // The event is built at close time, so a subclass that reads the clock here
                // measures up to completion. The event is sent before the real close, and no event
                // is sent if the wrapped request never closes its context.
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
    public Request.@NonNull Priority getPriority() {
        return request.getPriority();
    }

    protected abstract SamplingDiagnosticsBus getSamplingDiagnosticsBus();

    protected abstract SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(@NonNull AsyncExecutionContext context);
}
