/*
 * Represents one element of an array tag, identified by its index list, and passes that element's
 * value to the driver read items and bit items attached to it. Its path is the host tag's path
 * plus one member segment per index. Equality and hashing use only the host tag and the indices,
 * so separate instances for the same element compare equal and act as the same map key.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.util.NjByteUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.xopc.driver.api.items.DriverItem;
import com.garvozo.xopc.driver.api.items.ReadItem;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class NjArrayElementItem implements NjReadItem, MergeableReadItem {
    private final NjTag baseTag;
    private final List<ReadItem> items = Lists.newArrayList();
    private final List<NjBitItem> bitItems = Lists.newArrayList();
    private final List<Integer> indices;
    private final EPath.PaddedEPath path;

    public NjArrayElementItem(NjTag baseTag, ReadItem item, List<Integer> indices) {
        this(baseTag, indices);
        // Only this constructor attaches a driver read item; the other leaves the list empty.
        items.add(item);
    }

    public NjArrayElementItem(NjTag baseTag, List<Integer> indices) {
        this.baseTag = baseTag;
        this.indices = indices;

        this.path = baseTag.getTagPath()
            .append(new EPath.PaddedEPath(indices.stream()
                .map(LogicalSegment.MemberId::new)
                .collect(Collectors.toList())));
    }

    public List<Integer> getIndices() {
        return indices;
    }

    public void addBitItem(NjBitItem item) {
        this.bitItems.add(item);
    }

    @Override
    public String getAddress() {
        // Uses the first attached read item's address, or an empty string when none is attached.
        return items.stream().findFirst().map(DriverItem::getAddress).orElse("");
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return this.path;
    }

    @Override
    public NjDimension getDimensions() {
        // Returns a dimension carrying only the host tag's character count, so a string element
        // keeps its length while losing the array shape.
        return new NjDimension(baseTag.getDimensions().getNumCharacters());
    }

    @Override
    public void setValue(DataValue value) {
        items.stream().forEach(item -> item.setValue(value));
        bitItems.forEach(bi -> {
            // Each bit item receives the bit at its own index, extracted from this element's
            // value.
            DataValue bitValue = NjByteUtil.getBitValue(value, bi.getBitIndex());
            bi.setValue(bitValue);
        });
    }

    @Override
    public int hashCode() {
        // Attached items are left out, so adding items never changes an element's hash or
        // equality.
        return Objects.hash(baseTag, indices);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NjArrayElementItem that = (NjArrayElementItem) o;
        return Objects.equals(baseTag, that.baseTag) &&
            Objects.equals(indices, that.indices);
    }

    @Override
    public String getHostAddress() {
        return baseTag.getAddress();
    }

    @Override
    public List<NjReadItem> getItems() {
        // A fresh one-element list holding this item itself.
        return Lists.newArrayList(this);
    }

}
