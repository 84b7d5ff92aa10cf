/*
 * Wraps one OPC UA WriteValue as a pending write to a Siemens device. The static factory pulls an
 * optional device address from the node id. A driver later completes the item's future through
 * setStatus, and getStatusCodes blocks on all items' futures to gather their results in input
 * order. The parsed Siemens address is derived lazily from the string address and cached, or it
 * can be set directly.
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

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.FutureUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SiemensWriteItem implements DeviceWriteItem<String>, SiemensAddressableItem {

    private final CompletableFuture<StatusCode> future = new CompletableFuture<>();
    private final WriteValue writeValue;
    private final @Nullable String address;
    private @Nullable SiemensAddress siemensAddress;

    SiemensWriteItem(WriteValue writeValue) {
        this(writeValue, null);
    }

    SiemensWriteItem(WriteValue writeValue, @Nullable String address) {
        this.writeValue = writeValue;
        this.address = address;
    }

    public static SiemensWriteItem from(@NotNull WriteValue writeValue) {
        // A node id that yields no device address leaves the item with a null address.
        NodeDeviceAddress nda = XniKt.parseNda(writeValue.getNodeId());
        if (nda != null) {
            return new SiemensWriteItem(writeValue, nda.getAddress());
        } else {
            return new SiemensWriteItem(writeValue);
        }
    }

    /**
     * FutureUtils.sequence joins the items' futures into one list in input order. If any fails or
     * the wait is interrupted, every item gets the same status: the one carried by a UaException
     * if present, else a fixed fallback code.
     */
    public static List<StatusCode> getStatusCodes(List<SiemensWriteItem> writeItems, LoggerEx logger) {
        CompletableFuture<List<StatusCode>> resultsFuture = FutureUtils.sequence(
                writeItems.stream().map(SiemensWriteItem::getFuture)
        );

        try {
            return resultsFuture.get();
        } catch (ExecutionException e) {
            logger.errorf("write: error writing values", e);

            StatusCode status = UaException.extractStatusCode(e)
                    .orElse(new StatusCode(2147614720L));

            return Collections.nCopies(writeItems.size(), status);
        } catch (InterruptedException e) {
            logger.errorf("write: error writing values", e);
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();

            StatusCode status = UaException.extractStatusCode(e)
                    .orElse(new StatusCode(2147614720L));

            return Collections.nCopies(writeItems.size(), status);
        }
    }

    /**
     * Only the first call takes effect, because a CompletableFuture completes once and keeps its
     * first value.
     */
    public void setStatus(@NotNull StatusCode status) {
        future.complete(status);
    }

    @Override
    public @Nullable String getAddress() {
        return address;
    }

    @NotNull
    public WriteValue getWriteValue() {
        return writeValue;
    }

    public CompletableFuture<StatusCode> getFuture() {
        return future;
    }

    @Override
    public @Nullable SiemensAddress getSiemensAddress() {
        // Null serves as the not-yet-parsed marker, so a parse that yields nothing is retried on
        // every later call.
        if (siemensAddress == null) {
            siemensAddress = SiemensAddressParser.parse(address).orElse(null);
        }
        return siemensAddress;
    }

    public void setSiemensAddress(@Nullable SiemensAddress siemensAddress) {
        this.siemensAddress = siemensAddress;
    }
}
