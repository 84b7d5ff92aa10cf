/*
 * Carries one OPC UA write request through the Siemens driver: the WriteValue, the device address
 * taken from its node id, and a future that the driver completes with the write's status. from
 * builds an item, and getSiemensAddress parses the address lazily. getStatusCodes blocks on the
 * futures of a whole batch and returns one StatusCode per item.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddressParser;
import com.garvozo.ignition.gateway.opcua.drivers.DeviceWriteItem;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.FutureUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SiemensWriteItem implements DeviceWriteItem<String>, SiemensAddressableItem {
    /**
     * Completed through setStatus; CompletableFuture keeps only the first completion, so later
     * statuses are ignored.
     */
    private final CompletableFuture<StatusCode> future = new CompletableFuture<>();

    private final WriteValue writeValue;
    private final @Nullable String address;
    /**
     * Caches the parsed form of address; it can also be set directly through setSiemensAddress.
     */
    private @Nullable SiemensAddress siemensAddress;

    SiemensWriteItem(WriteValue writeValue) {
        this(writeValue, null);
    }

    SiemensWriteItem(WriteValue writeValue, @Nullable String address) {
        this.writeValue = writeValue;
        this.address = address;
    }

    public static SiemensWriteItem from(@NonNull WriteValue writeValue) {
        // parseNda returns null when the node id carries no device address; the item is then built
        // with a null address.
        NodeDeviceAddress nda = XniKt.parseNda(writeValue.getNodeId());
        return nda != null
                ? new SiemensWriteItem(writeValue, nda.getAddress())
                : new SiemensWriteItem(writeValue);
    }

    /**
     * Waits on every item's future without a timeout, so the caller blocks until each item has
     * received a status.
     */
    public static List<StatusCode> getStatusCodes(List<SiemensWriteItem> writeItems, LoggerEx logger) {
        CompletableFuture<List<StatusCode>> resultsFuture =
                FutureUtils.sequence(writeItems.stream().map(SiemensWriteItem::getFuture));

        try {
            return resultsFuture.get();
        } catch (ExecutionException e) {
            // On failure, every item in the batch gets the same status: one taken from a
            // UaException when extractStatusCode finds one, otherwise Bad_InternalError. For
            // example, three items yield three copies.
            logger.errorf("write: error writing values", e);

            StatusCode status = UaException.extractStatusCode(e)
                                           .orElse(new StatusCode(StatusCodes.Bad_InternalError));

            return Collections.nCopies(writeItems.size(), status);
        } catch (InterruptedException e) {
            logger.errorf("write: error writing values", e);
            // Restores the interrupt flag that get() cleared, so code further up the call stack
            // can still see the interruption.
            Thread.currentThread().interrupt();

            StatusCode status = UaException.extractStatusCode(e)
                                           .orElse(new StatusCode(StatusCodes.Bad_InternalError));

            return Collections.nCopies(writeItems.size(), status);
        }
    }

    public void setStatus(@NonNull StatusCode status) {
        future.complete(status);
    }

    /**
     * Same as {@link #setStatus(StatusCode)} for a raw status code value.
     */
    public void setStatus(long status) {
        setStatus(new StatusCode(status));
    }

    @Override
    public @Nullable String getAddress() {
        return address;
    }

    public @NonNull WriteValue getWriteValue() {
        return writeValue;
    }

    public CompletableFuture<StatusCode> getFuture() {
        return future;
    }

    @Override
    public @Nullable SiemensAddress getSiemensAddress() {
        // When the parse yields empty, the field stays null, so the next call parses again until
        // an address is parsed or set.
        if (siemensAddress == null) {
           siemensAddress = SiemensAddressParser.parse(address).orElse(null);
        }

        return siemensAddress;
    }

    public void setSiemensAddress(@Nullable SiemensAddress siemensAddress) {
        this.siemensAddress = siemensAddress;
    }
}
