/*
 * Stands in for a read that cannot be sent to the device. sendCommand completes at once with an
 * empty buffer, and onSendSuccess then gives every item the status code the request was built
 * with.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ErrorReadRequest extends AbstractReadRequest {

    private final LoggerEx logger = LoggerEx.newBuilder()
            .build(String.format("drivers.mitsubishi.Requests.%s", this.getClass().getSimpleName()));

    private final List<MitsubishiReadItem> readItems;
    private final StatusCode statusCode;

    public ErrorReadRequest(List<MitsubishiReadItem> readItems,
                            StatusCode statusCode) {
        this.readItems = readItems;
        this.statusCode = statusCode;
    }

    @Override
    protected CompletableFuture<ByteBuf> sendCommand() {
        // The empty buffer is never read, because onSendSuccess only assigns the stored status.
        return CompletableFuture.completedFuture(Unpooled.EMPTY_BUFFER);
    }

    @Override
    protected void onSendSuccess(ByteBuf response) {
        // Each item gets the same status code, and an empty list sets nothing.
        for (MitsubishiReadItem readItem : readItems) {
            readItem.setError(statusCode);
        }
    }

    @Override
    protected List<MitsubishiReadItem> getReadItems() {
        return readItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }
}
