package com.garvozo.ignition.drivers.micro800.requests;

import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

/**
 * Class that represents a read item.
 * <p>
 * Includes a future that provides the result of the read and keeps track of the {@link Micro800Tag},
 * and the {@link ReadValueId} for use as part of the read operation.
 */
public class Micro800ReadItem extends Micro800Item {

    private final ReadValueId readValueId;
    private final CompletableFuture<ReadResult> result;

    public Micro800ReadItem(ReadValueId readValueId, Micro800Tag tag, @Nullable Integer bitIndex) {
        super(readValueId.getNodeId(), tag, bitIndex);
        this.readValueId = readValueId;
        // Complete at most once; a later setValue or setError after the first has no effect, per
        // CompletableFuture.complete.
        this.result = new CompletableFuture<>();
    }

    public ReadValueId getReadValueId() {
        return readValueId;
    }

    public CompletableFuture<ReadResult> getResult() {
        return result;
    }

    /**
     * Wraps the value in Success, so a null value still counts as a completed read.
     */
    public void setValue(Object value) {
        result.complete(new Success(value));
    }

    public void setError(StatusCode statusCode) {
        result.complete(new Failure(statusCode));
    }

    public interface ReadResult {

    }

    public record Success(Object value) implements ReadResult {

    }

    /**
     * Carries the status code of a failed read instead of completing the future exceptionally.
     */
    public record Failure(StatusCode error) implements ReadResult {

    }

}
