/*
 * Carries one OPC UA read request for a Siemens device and hands back its outcome through a future
 * that settles as either a value or an error status. A textual device address is taken from the
 * node id when it has one, and the parsed SiemensAddress is resolved lazily and cached on first
 * use. setValue and setError each complete the same future, so only the first of them to run
 * decides the ReadResult a caller sees. Subclasses can override those two methods to publish
 * results somewhere else, and then the future is left untouched.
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

/**
 * Generic, symbolic-independent read/subscription item for Siemens devices. Wraps a
 * {@link ReadValueId} and completes a future with either the read value or an error.
 */
public class SiemensReadItem implements DeviceReadItem<String, Variant>, SiemensAddressableItem {

    /**
     * Completed once by setValue or setError; later completions are ignored by CompletableFuture,
     * so the first outcome sticks.
     */
    private final CompletableFuture<ReadResult> future = new CompletableFuture<>();
    private final ReadValueId                   readValueId;
    /**
     * Null when the node id did not parse as a NodeDeviceAddress.
     */
    private final @Nullable String              address;
    /**
     * Set explicitly by subclasses or filled lazily by getSiemensAddress; not final, because the
     * cache is written after construction.
     */
    private       SiemensAddress                siemensAddress;


    protected SiemensReadItem(ReadValueId readValueId) {
        this(readValueId, null);
    }

    protected SiemensReadItem(ReadValueId readValueId, @Nullable String address) {
        this.readValueId = readValueId;
        this.address = address;
    }

    public static SiemensReadItem from(ReadValueId readValueId) {
        // A node id that is not a device address still yields an item, only with a null address.
        NodeDeviceAddress nda = XniKt.parseNda(readValueId.getNodeId());
        if (nda != null)
            return new SiemensReadItem(readValueId, nda.getAddress());
        return new SiemensReadItem(readValueId);
    }

    public @NonNull ReadValueId getReadValueId() {
        return readValueId;
    }

    @Override
    public void setValue(Variant value) {
        // Wraps the value in a Success so consumers can switch over the sealed ReadResult.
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
            // A failed parse caches null, so each later call parses the same address again until
            // one succeeds.
            siemensAddress = SiemensAddressParser.parse(address).orElse(null);
        }
        return siemensAddress;
    }

    public CompletableFuture<ReadResult> getFuture() {
        return future;
    }

    /**
     * Sealed result from item completion (either value or error).
     */
    public sealed interface ReadResult permits ReadResult.Success, ReadResult.Failure {
        /**
         * The sealed interface permits exactly these two records, so a switch over both cases is
         * exhaustive.
         */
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
