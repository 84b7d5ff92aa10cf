/*
 * Pairs a subscription item with a bit index and the address of its host item. It forwards every
 * SubscriptionItem call to the wrapped item. NjScalarSubscription holds these and, on each update,
 * passes in the value already reduced to that single bit, so setValue here forwards it unchanged.
 * Equality and hashing cover the host address, the wrapped item and the bit index, so the same
 * item on two different bits counts as two subscriptions.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read.subscription;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class NjBitSubscription implements SubscriptionItem {

    private final String hostAddress;
    private final SubscriptionItem item;
    private final int bitIndex;

    public NjBitSubscription(String hostAddress, SubscriptionItem item, int bitIndex) {
        this.hostAddress = hostAddress;
        this.item = item;
        this.bitIndex = bitIndex;
    }

    public int getBitIndex() {
        return bitIndex;
    }

    public ReadItem getItem() {
        return item;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    @Override
    public NodeId getNodeId() {
        return item.getNodeId();
    }

    @Override
    public String getAddress() {
        return item.getAddress();
    }

    @Override
    public Object getAddressObject() {
        return item.getAddressObject();
    }

    @Override
    public void setAddressObject(Object obj) {
        item.setAddressObject(obj);
    }

    /**
     * The value is expected to already be the extracted bit; no bit masking happens here.
     */
    @Override
    public void setValue(DataValue value) {
        item.setValue(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostAddress, item, bitIndex);
    }

    /**
     * The exact-class check means no subclass instance is ever equal to an NjBitSubscription.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NjBitSubscription that = (NjBitSubscription) o;

        return Objects.equals(hostAddress, that.hostAddress) &&
                Objects.equals(item, that.item) &&
                (bitIndex == that.bitIndex);
    }

    @Override
    public int getSamplingRate() {
        return item.getSamplingRate();
    }
}
