/*
 * Stands in for a write that cannot be sent to the device. sendCommand completes at once, and
 * onSendSuccess gives each write item the status code the request was built with.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ErrorWriteRequest extends AbstractWriteRequest {

    private final LoggerEx logger = LoggerEx.newBuilder()
            .build(String.format("drivers.mitsubishi.Requests.%s", this.getClass().getSimpleName()));

    private final List<MitsubishiWriteItem> writeItems;
    private final StatusCode statusCode;

    public ErrorWriteRequest(List<MitsubishiWriteItem> writeItems, StatusCode statusCode) {
        this.writeItems = writeItems;
        this.statusCode = statusCode;
    }

    @Override
    protected CompletableFuture<Void> sendCommand() {
        // always completes successfully so the status of each item is set via onSendSuccess
        return CompletableFuture.completedFuture(null);
    }

    @Override
    protected void onSendSuccess(Void response) {
        // The loop reads through getWriteItems, which returns the list passed to the constructor,
        // so every item gets the same status.
        for (int i = 0; i < getWriteItems().size(); i++) {
            MitsubishiWriteItem writeItem = getWriteItems().get(i);
            writeItem.setStatus(statusCode);
        }
    }

    @Override
    protected List<MitsubishiWriteItem> getWriteItems() {
        return writeItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }
}
