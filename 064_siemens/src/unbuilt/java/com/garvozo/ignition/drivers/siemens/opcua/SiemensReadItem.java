/*
 * Read counterpart of the write item: it holds a ReadValueId, the device address parsed from its
 * node id, and a future completed with a ReadResult. The ReadResult is either a Success carrying a
 * Variant or a Failure carrying a StatusCode. The constructors are private, so from is the only
 * way to create an item. The Siemens address is parsed lazily and cached, the same way as for
 * writes.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddressParser;
import com.garvozo.ignition.gateway.opcua.drivers.DeviceReadItem;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SiemensReadItem implements DeviceReadItem<String, Variant>, SiemensAddressableItem {
    /**
     * Completed by setValue or setError; only the first completion takes effect.
     */
    private final CompletableFuture<ReadResult> future = new CompletableFuture<>();

    private final ReadValueId readValueId;
    private final @Nullable String address;

    /**
     * Not annotated nullable, but it stays null when the address cannot be parsed.
     */
    private SiemensAddress siemensAddress;

    private SiemensReadItem(ReadValueId readValueId) {
        this(readValueId, null);
    }

    private SiemensReadItem(ReadValueId readValueId, @Nullable String address) {
        this.readValueId = readValueId;
        this.address = address;
    }

    public static SiemensReadItem from(ReadValueId readValueId) {
        NodeDeviceAddress nda = XniKt.parseNda(readValueId.getNodeId());
        return nda != null
                ? new SiemensReadItem(readValueId, nda.getAddress())
                : new SiemensReadItem(readValueId);
    }

    public @NonNull ReadValueId getReadValueId() {
        return readValueId;
    }

    @Override
    public void setValue(Variant value) {
        future.complete(ReadResult.success(value));
    }

    public void setError(@NonNull StatusCode error) {
        future.complete(ReadResult.failure(error));
    }

    public void setSiemensAddress(SiemensAddress siemensAddress) {
        this.siemensAddress = siemensAddress;
    }

    @Override
    public @Nullable String getAddress() {
        return address;
    }

    @Override
    public SiemensAddress getSiemensAddress() {
        if (siemensAddress == null) {
            // A failed parse leaves the field null, so later calls parse again.
            siemensAddress = SiemensAddressParser.parse(address).orElse(null);
        }
        return siemensAddress;
    }

    public CompletableFuture<ReadResult> getFuture() {
        return future;
    }

    /**
     * Sealed with exactly Success and Failure, so a switch over the result can cover both cases
     * without a default branch.
     */
    public sealed interface ReadResult permits ReadResult.Success, ReadResult.Failure {
        record Success(Variant value) implements ReadResult {}
        record Failure(StatusCode error) implements ReadResult {}

        static ReadResult success(Variant value) {
            return new Success(value);
        }

        static ReadResult failure(StatusCode error) {
            return new Failure(error);
        }
    }
}
