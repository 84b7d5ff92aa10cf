/*
 * Completes a single write item: success marks it GOOD, and failure marks it with the exception's
 * status code or BAD. Writes also report ELEVATED priority instead of the base class's REGULAR
 * default.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for all requests that write data to the device.
 */
abstract class AbstractWriteRequest extends AbstractRequest<Void> {

    @Override
    protected void onSendSuccess(Void response) {
        getWriteItem().setStatus(StatusCode.GOOD);
    }

    @Override
    protected void onSendFailure(Throwable ex) {
        try {
            getLogger().debugf("Error writing to '%s'", getWriteItem().getNodeId().getIdentifier(), ex);

            // Falls back to BAD when the exception carries no OPC UA status code, so the item's
            // future is still completed with a status.
            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);
            getWriteItem().setStatus(statusCode);
        } catch (Exception e) {
            getLogger().error("Uncaught exception while handling failure", e);
        }
    }

    @Override
    @NotNull
    public Request.Priority getPriority() {
        return Request.Priority.ELEVATED;
    }

    protected abstract Micro800WriteItem getWriteItem();

    protected abstract LoggerEx getLogger();

}
