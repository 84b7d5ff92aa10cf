/*
 * Subscription item for absolute addressing, built from a Milo DataItem whose node id must carry a
 * parseable Siemens address. The constructor resolves and parses the address up front, so the lazy
 * parse in the parent never runs for these items. Results go straight to the DataItem: values are
 * published with Good status and errors only change its quality. The overrides do not call super,
 * so the inherited future is never completed.
 */
package com.garvozo.ignition.drivers.siemens.opcua.subscription;

import com.garvozo.ignition.drivers.siemens.address.SiemensAddress;
import com.garvozo.ignition.drivers.siemens.address.SiemensAddressParser;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;
import com.garvozo.ignition.gateway.opcua.drivers.SubscriptionItem;
import com.garvozo.ignition.gateway.opcua.server.NodeDeviceAddress;
import com.garvozo.ignition.gateway.opcua.server.XniKt;

import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

/**
 * A {@link SiemensReadItem} participating in a subscription against the absolute-
 * addressing driver. Holds the originating {@link DataItem} so values/errors can be
 * published back through Milo when a read completes.
 *
 * <p>The constructor validates that the configured address parses to a
 * {@link SiemensAddress} and throws {@link IllegalArgumentException} otherwise.
 */
public class AbsoluteSubscriptionItem extends SiemensReadItem implements SubscriptionItem<Variant> {

    /**
     * Source of the sampling interval and the target of every published value or quality.
     */
    private final DataItem dataItem;

    public AbsoluteSubscriptionItem(DataItem dataItem) {
        // Throws IllegalArgumentException before any field is set when the node id is not a device
        // address.
        super(dataItem.getReadValueId(), addressOrThrow(dataItem));
        SiemensAddress parsed = parseOrThrow(getAddress());
        // Pre-filling the cache means getSiemensAddress never returns null for this class.
        setSiemensAddress(parsed);
        this.dataItem = dataItem;
    }

    private static String addressOrThrow(DataItem dataItem) {
        NodeDeviceAddress nda = XniKt.parseNda(dataItem.getReadValueId().getNodeId());
        if (nda == null) {
            throw new IllegalArgumentException("node id is not a NodeDeviceAddress: " + dataItem.getReadValueId().getNodeId());
        }
        return nda.getAddress();
    }

    private static SiemensAddress parseOrThrow(String address) {
        return SiemensAddressParser.parse(address)
            .orElseThrow(() -> new IllegalArgumentException("unparseable Siemens absolute address: " + address));
    }

    @Override
    public double getSamplingInterval() {
        // Read live from the DataItem, so a modified interval is picked up the next time the
        // schedule is regrouped.
        return dataItem.getSamplingInterval();
    }

    @Override
    public void setValue(Variant value) {
        // Publishes with a null source timestamp and the current time as server timestamp.
        dataItem.setValue(new DataValue(value, StatusCode.GOOD, DateTime.NULL_VALUE, DateTime.now()));
    }

    @Override
    public void setError(@NonNull StatusCode error) {
        dataItem.setQuality(error);
    }
}
