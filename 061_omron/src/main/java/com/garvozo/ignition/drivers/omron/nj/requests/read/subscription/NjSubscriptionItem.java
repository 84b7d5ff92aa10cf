/*
 * Base read item that fans one value out to a list of top-level SubscriptionItems sharing an
 * address and a tag path. The sampling interval is derived, not stored: it is the smallest rate
 * among the current items, or -1 when there are none. equals, hashCode and toString all use that
 * derived interval, so their results change as items are added or removed. Subclasses extend the
 * item list, the emptiness check and value delivery with their own sub-items.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read.subscription;

import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.List;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public abstract class NjSubscriptionItem implements NjReadItem {

    protected final String address;
    /**
     * Not final, because subclasses may repoint the path, as block subscriptions do when their
     * first element changes.
     */
    protected EPath.PaddedEPath path;
    protected final List<SubscriptionItem> items = Lists.newArrayList();

    public NjSubscriptionItem(String address, EPath.PaddedEPath path) {
        this.address = address;
        this.path = path;
    }

    /**
     * Add a top-level item
     * @param item top-level item
     */
    public void addItem(SubscriptionItem item) {
        items.add(item);
    }

    /**
     * Remove a given top-level item
     * @param item to be removed
     */
    public void removeItem(SubscriptionItem item) {
        items.remove(item);
    }

    /**
     * Picks the fastest (smallest) sampling rate, for example 500 from rates 1000 and 500. It
     * falls back to -1 when there are no items.
     */
    public long getSamplingInterval() {
        return items.stream()
                .map(SubscriptionItem::getSamplingRate)
                .sorted()
                .findFirst()
                .orElse(-1);
    }


    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return path;
    }

    @Override
    public NjDimension getDimensions() {
        // Defaults to a scalar shape; subclasses that model arrays or elements override this.
        return NjDimension.createScalar();
    }


    @Override
    public void setValue(DataValue value) {
        // delegate top-level items
        items.forEach(i -> i.setValue(value));
    }


    /**
     * Check if we have any items
     * @return {@code true} if empty
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public String toString() {
        // Shows the address and the derived sampling interval in milliseconds, for example "addr @
        // 500 ms".
        return String.format("%s @ %d ms", getAddress(), getSamplingInterval());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so items of different subclasses with matching address
        // and interval are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        NjSubscriptionItem that = (NjSubscriptionItem) o;

        return Objects.equals(getAddress(), that.getAddress()) &&
                Objects.equals(getSamplingInterval(), that.getSamplingInterval());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAddress(), getSamplingInterval());
    }

    /**
     * Counts only top-level items; subclasses add their own sub-items.
     */
    public int getItemCount() {
        return items.size();
    }
}
