/*
 * Template for driver requests: execute sends the command from sendCommand and routes the outcome
 * to onSendSuccess or onSendFailure, closing the execution context once on each path. Subclasses
 * supply the command and the result handling, and the default priority is REGULAR.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.drivers.mitsubishi.MitsubishiLicenseManager;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.jspecify.annotations.NonNull;

public abstract class AbstractMitsubishiRequest<T> implements AsyncRequest {

    @Override
    public void execute(@NonNull AsyncExecutionContext context) {
        // An expired trial fails the request without sending anything, and the context is still
        // closed.
        if (MitsubishiLicenseManager.getInstance().isTrialExpired()) {
            try (context) {
                onSendFailure(new UaException(2165178368L, "trial expired"));
            }
            return;
        }

        CompletableFuture<T> future;
        // A synchronous throw from sendCommand is reported the same way as an asynchronous
        // failure, so the context is closed in that case too.
        try {
            future = sendCommand();
        } catch (Exception e) {
            try (context) {
                onSendFailure(e);
            }
            return;
        }
        future.whenComplete((response, ex) -> {
            try (context) {
                if (ex != null) {
                    onSendFailure(ex);
                } else {
                    // An exception while handling the response is turned into a failure, so the
                    // items still receive a status.
                    try {
                        onSendSuccess(response);
                    } catch (Exception e) {
                        onSendFailure(e);
                    }
                }
            }
        });
    }

    protected abstract CompletableFuture<T> sendCommand();

    protected abstract void onSendSuccess(T response);

    protected abstract void onSendFailure(Throwable error);

    @Override
    public @NonNull Priority getPriority() {
        return Priority.REGULAR;
    }

}
