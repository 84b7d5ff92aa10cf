/*
 * Subscribes to one element of an array tag, identified by its list of indices. As a scalar
 * subscription, it can also carry bit-level items. Its dimensions keep only the tag's character
 * count, so a string element keeps its length while having no array dimensions. It offers itself
 * as its only mergeable item, which lets read planning combine it with other elements of the same
 * tag.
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
     * The given item becomes the first top-level item, and the subscription's address is copied
     * from it.
     */
    public NjElementSubscription(EPath.PaddedEPath path, NjTag tag, SubscriptionItem item, List<Integer> indices) {
        super(item.getAddress(), path);
        this.tag = tag;
        this.indices = indices;

        this.items.add(item);
    }


    @Override
    public NjDimension getDimensions() {
        // The array shape is dropped and only the character count is kept, because a single
        // element is read.
        return new NjDimension(tag.getDimensions().getNumCharacters());
    }

    public List<Integer> getIndices() {
        return indices;
    }

    /**
     * The sampling interval is left out of the hash, but equal objects still have equal address
     * and indices, so they hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getAddress(), getIndices());
    }

    /**
     * Uses an instanceof check, so subclasses can be equal to this class. Two elements with the
     * same indices but different sampling intervals are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof NjElementSubscription)) return false;

        NjElementSubscription sub = (NjElementSubscription) o;

        return Objects.equals(this.getAddress(), sub.getAddress()) &&
                (this.getSamplingInterval() == sub.getSamplingInterval()) &&
                Objects.equals(this.getIndices(), sub.getIndices());
    }

    /**
     * Returns the owning array tag's address, which may differ from this element's own address.
     */
    @Override
    public String getHostAddress() {
        return tag.getAddress();
    }

    @Override
    public List<NjReadItem> getItems() {
        return Lists.newArrayList(this);
    }
}
