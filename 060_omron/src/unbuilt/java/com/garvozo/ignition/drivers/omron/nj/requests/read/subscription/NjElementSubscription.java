/*
 * Represents a subscription to selected elements of an NJ tag, where the indices list names the
 * elements beneath the scalar subscription's address and path. It is mergeable, and as a read item
 * it stands for itself alone. Equality uses address, sampling interval and indices, while hashing
 * leaves out the interval. Dimensions and host address come from the wrapped tag and not from this
 * subscription.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read.subscription;

import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MergeableReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.List;
import java.util.Objects;

public class NjElementSubscription extends NjScalarSubscription implements MergeableReadItem {

    private NjTag tag;
    private List<Integer> indices;

    public NjElementSubscription(String address, EPath.PaddedEPath path, NjTag tag, List<Integer> indices) {
        super(address, path);
        this.tag = tag;
        this.indices = indices;
    }

    /**
     * Unlike the first constructor, this one also registers the given SubscriptionItem and takes
     * its address from that item.
     */
    public NjElementSubscription(EPath.PaddedEPath path, NjTag tag, SubscriptionItem item, List<Integer> indices) {
        super(item.getAddress(), path);
        this.tag = tag;
        this.indices = indices;
        this.items.add(item);
    }

    @Override
    public NjDimension getDimensions() {
        // Builds a dimension from only the tag's character count, so any other dimension data on
        // the tag is not carried over.
        return new NjDimension(tag.getDimensions().getNumCharacters());
    }

    public List<Integer> getIndices(){
        return indices;
    }

    @Override
    public int hashCode() {
        // The sampling interval is omitted, which still keeps equal objects hashing alike because
        // equals also compares address and indices.
        return Objects.hash(getAddress(), getIndices());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof NjElementSubscription))
            return false;

        NjElementSubscription sub = (NjElementSubscription) o;
        return Objects.equals(this.getAddress(), sub.getAddress()) &&
                this.getSamplingInterval() == sub.getSamplingInterval() &&
                Objects.equals(this.getIndices(), sub.getIndices());
    }

    @Override
    public String getHostAddress() {
        // Returns the tag's address, which can differ from the subscription address returned by
        // getAddress.
        return tag.getAddress();
    }

    @Override
    public List<NjReadItem> getItems() {
        // Returns a new mutable one-element list, so callers can change it without affecting this
        // object.
        return Lists.newArrayList(this);
    }
}
