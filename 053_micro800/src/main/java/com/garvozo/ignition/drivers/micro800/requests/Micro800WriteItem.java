package com.garvozo.ignition.drivers.micro800.requests;

import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;

import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.jetbrains.annotations.Nullable;

/**
 * Class that represents a write item.
 * <p>
 * Includes a future that provides the status code for the write and keeps track of the {@link Micro800Tag},
 * and the {@link WriteValue} for use as part of the write operation.
 */
public class Micro800WriteItem extends Micro800Item {

    private final WriteValue writeValue;
    private final CompletableFuture<StatusCode> result;

    public Micro800WriteItem(WriteValue writeValue, Micro800Tag tag, @Nullable Integer bitIndex) {
        super(writeValue.getNodeId(), tag, bitIndex);
        this.writeValue = writeValue;
        // Only the first setStatus call settles the result; later calls are ignored.
        this.result = new CompletableFuture<>();
    }

    public WriteValue getWriteValue() {
        return writeValue;
    }

    public CompletableFuture<StatusCode> getResult() {
        return result;
    }

    /**
     * Failure is also reported through this status, so the future never completes exceptionally
     * from here.
     */
    public void setStatus(StatusCode status) {
        result.complete(status);
    }

}
