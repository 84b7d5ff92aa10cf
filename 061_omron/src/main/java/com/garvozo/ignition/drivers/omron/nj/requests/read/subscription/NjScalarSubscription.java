package com.garvozo.ignition.drivers.omron.nj.requests.read.subscription;

import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.util.NjByteUtil;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * Class representing a read item for scalar types, keeping track of both the top-level items and particular bit-level
 * representations.
 */
public class NjScalarSubscription extends NjSubscriptionItem {

    /**
     * Bit-level subscriptions on this scalar. Each receives only its bit of the value.
     */
    protected final List<NjBitSubscription> bitItems = Lists.newArrayList();

    public NjScalarSubscription(String address, EPath.PaddedEPath path) {
        super(address, path);
    }

    /**
     * Add a bit item to this item. Bit items are used to store information about bit-level subscriptions
     * on this item.
     * @param bitItem bit item that we wish to add
     */
    public void addBitItem(NjBitSubscription bitItem) {
        bitItems.add(bitItem);
    }

    /**
     * Remove the given bit item
     * @param bitItem item to be removed
     */
    public void removeBitItem(NjBitSubscription bitItem) {
        bitItems.remove(bitItem);
    }

    /**
     * Check if we have any items, both particular bit- and top-level
     * @return {@code true} if no items have been added
     */
    @Override
    public boolean isEmpty() {
        return items.isEmpty() && bitItems.isEmpty();
    }

    @Override
    public long getSamplingInterval() {
        // The smallest sampling rate over top-level and bit items wins. With no items the result
        // is -1.
        return Stream.concat(items.stream(), bitItems.stream())
                .map(SubscriptionItem::getSamplingRate)
                .sorted()
                .findFirst()
                .orElse(-1);
    }

    @Override
    public void setValue(DataValue value) {
        // delegate top-level items
        items.forEach(i -> i.setValue(value));
        // delegate bit items
        bitItems.forEach(bi -> bi.setValue(NjByteUtil.getBitValue(value, bi.getBitIndex())));
    }

    @Override
    public int getItemCount() {
        return items.size() + bitItems.size();
    }


}
