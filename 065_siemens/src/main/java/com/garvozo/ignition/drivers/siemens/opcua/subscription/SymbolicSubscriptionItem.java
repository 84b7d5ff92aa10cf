package com.garvozo.ignition.drivers.siemens.opcua.subscription;

import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicReadItem;
import com.garvozo.ignition.gateway.opcua.drivers.SubscriptionItem;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import org.eclipse.milo.opcua.sdk.core.NumericRange;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A {@link SymbolicReadItem} participating in a subscription. Holds the originating
 * {@link DataItem} so values/errors can be published back through Milo when a read
 * completes.
 *
 * <p>The address is taken from the data item's node id and is {@code null} when the
 * node id is not a device address.
 */
public class SymbolicSubscriptionItem extends SymbolicReadItem implements SubscriptionItem<Variant> {

    private final DataItem dataItem;

    public SymbolicSubscriptionItem(DataItem dataItem) {
        // A null address is allowed here; the superclass then reports nullAddressStatus() for the
        // item.
        super(dataItem.getReadValueId(), addressOrNull(dataItem));
        this.dataItem = dataItem;
    }

    private static @Nullable String addressOrNull(DataItem dataItem) {
        NodeDeviceAddress nda = XniKt.parseNda(dataItem.getReadValueId().getNodeId());
        return nda == null ? null : nda.getAddress();
    }

    @Override
    public double getSamplingInterval() {
        return dataItem.getSamplingInterval();
    }

    /**
     * Status reported for an item without an address: {@code Bad_NodeIdInvalid}.
     */
    @Override
    protected StatusCode nullAddressStatus() {
        return new StatusCode(2150825984L);
    }

    /**
     * Subscriptions register this item with the symbol context after publishing.
     */
    @Override
    protected void afterPublish(SymbolFsm.SymbolContext ctx) {
        ctx.register(this);
    }

    /**
     * Connection-class errors map to {@code null}; other errors convert to a
     * {@link StatusCode} taken from the exception, or a fixed bad status if it has none.
     */
    @Override
    protected @Nullable StatusCode mapPopulateException(Exception e, String address) {
        if (AglIOExceptionUtil.isConnectionError(e)) {
            // Null here means no per-item status is taken from a connection error.
            return null;
        }
        return UaException.extractStatusCode(e).orElse(
            new StatusCode(2150891520L));
    }

    @Override
    public void setValue(Variant value) {
        // The readValueId carries the IndexRange as the client requested it; if
        // present, trim the full value down before publishing so single-element
        // and slice subscriptions stream only what they asked for.
        DateTime timestamp = DateTime.now();
        String indexRange = getReadValueId().getIndexRange();
        // An empty index range is treated the same as no index range.
        if (indexRange != null && !indexRange.isEmpty()) {
            try {
                NumericRange range =
                    NumericRange.parse(indexRange);
                // Example: for index range "2:4" on a 10-element array, only elements 2 through 4
                // are published.
                Object trimmed = NumericRange.readFromValueAtRange(
                    value, range);
                dataItem.setValue(new DataValue(
                    new Variant(trimmed), StatusCode.GOOD, DateTime.NULL_VALUE, timestamp));
            } catch (Exception e) {
                setError(UaException.extractStatusCode(e).orElse(
                    new StatusCode(2147549184L)));
            }
        } else {
            dataItem.setValue(new DataValue(value, StatusCode.GOOD, DateTime.NULL_VALUE, timestamp));
        }
    }

    @Override
    public void setError(@NonNull StatusCode error) {
        dataItem.setQuality(error);
    }

}
