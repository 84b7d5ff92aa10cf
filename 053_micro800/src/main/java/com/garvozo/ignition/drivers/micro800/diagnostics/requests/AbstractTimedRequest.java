/*
 * Wraps another AsyncRequest so that a timing event is published whenever that request closes its
 * execution context. execute gives the wrapped request a delegating context. Its timestamp and
 * executor getters forward to the caller's context. Its close sends a subclass-built event to a
 * subclass-supplied bus, then closes the caller's context. The priority is taken from the wrapped
 * request.
 */
package com.garvozo.ignition.drivers.micro800.diagnostics.requests;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTimedRequest implements AsyncRequest {

    private final AsyncRequest request;

    protected AbstractTimedRequest(AsyncRequest request) {
        this.request = request;
    }

    @Override
    public void execute(@NotNull final AsyncExecutionContext context) {
        // The wrapped request only ever sees this delegate, so its call to close is what triggers
        // the event.
        request.execute(new AsyncExecutionContext() {
            @Override
            public void close() {
                // The event is built at this moment, so any clock reading taken by the subclass
                // marks the end of execution; the event is sent before the caller's context is
                // closed.
                getSamplingDiagnosticsBus().send(getSamplingDiagnosticsEvent(context));
                context.close();
            }
            @Override
            @NotNull
            public RequestExecutor getRequestExecutor() {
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
    @NotNull
    public Request.Priority getPriority() {
        // The priority is passed through, so wrapping a request does not change how it is
        // scheduled.
        return request.getPriority();
    }

    protected abstract SamplingDiagnosticsBus getSamplingDiagnosticsBus();

    protected abstract SamplingDiagnosticsEvent getSamplingDiagnosticsEvent(@NotNull AsyncExecutionContext context);
}
