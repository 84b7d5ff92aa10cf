package com.garvozo.ignition.drivers.micro800.requests;

import com.garvozo.ignition.drivers.micro800.Micro800LicenseManager;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;

import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for all requests.
 * <p>
 * Handles trial expiration and eliminates the need to release the passed in {@link AsyncExecutionContext}.
 */
public abstract class AbstractRequest<T> implements AsyncRequest {

    @Override
    public void execute(@NotNull AsyncExecutionContext context) {
        // If the trial has expired and that is _not_ allowed for this request, fail it now.
        if (!isTrialExempt() && Micro800LicenseManager.getInstance().isTrialExpired()) {
            // The context is closed by try-with-resources on every path, including when
            // onSendFailure throws.
            try (context) {
                onSendFailure(new UaException(0x810E0000L, "trial expired"));
            }

            return;
        }

        CompletableFuture<T> future;
        try {
            // sendRequest may throw synchronously instead of returning a failed future; both paths
            // end in onSendFailure.
            future = sendRequest();
        } catch (Exception e) {
            try (context) {
                onSendFailure(e);
            }

            return;
        }

        future.whenComplete((response, ex) -> {
            // The context is released only after the response or error is handled, never before
            // the future completes.
            try (context) {
                if (ex != null) {
                    onSendFailure(ex);
                } else {
                    try {
                        onSendSuccess(response);
                    } catch (Exception e) {
                        // An exception while processing a successful response is reported as a
                        // failure, so every request ends in exactly one outcome handler call.
                        onSendFailure(e);
                    }
                }
            }
        });
    }

    @Override
    @NotNull
    public Request.Priority getPriority() {
        return Request.Priority.REGULAR;
    }

    /**
     * Send the request.
     *
     * @return a future that will be completed with the response or an error.
     */
    protected abstract CompletableFuture<T> sendRequest();

    /**
     * Handle success.
     *
     * @param response the response.
     */
    protected abstract void onSendSuccess(T response);

    /**
     * Handle a send failure.
     *
     * @param ex the exception that occurred.
     */
    protected abstract void onSendFailure(Throwable ex);

    /**
     * @return {@code true} if this request is allowed to run even when the trial has expired.
     */
    protected boolean isTrialExempt() {
        // By default requests are refused once the trial expires.
        return false;
    }

}
