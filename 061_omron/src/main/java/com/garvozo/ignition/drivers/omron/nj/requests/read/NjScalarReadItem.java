/*
 * Reads a non-array host tag and distributes the result. Every attached driver read item receives
 * the full value, and every bit item child receives the bit at its index, extracted from that
 * value. Address, path and dimensions all come from the host tag.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.util.NjByteUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.xopc.driver.api.items.ReadItem;

import java.util.Collection;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class NjScalarReadItem implements NjReadItem {

    private final NjTag hostTag;
    private final List<ReadItem> hostItems = Lists.newArrayList();
    /**
     * Bit items fed from this tag's value rather than read separately.
     */
    private final List<NjBitItem> children = Lists.newArrayList();

    public NjScalarReadItem(NjTag hostTag) {
        this.hostTag = hostTag;
    }

    public NjScalarReadItem(NjTag hostTag, Collection<NjBitItem> children) {
        this(hostTag);
        this.children.addAll(children);
    }

    public NjScalarReadItem(NjTag hostTag, ReadItem hostItem) {
        this(hostTag);
        hostItems.add(hostItem);
    }

    public void addBitItem(NjBitItem item) {
        children.add(item);
    }

    public void removeBitItem(NjBitItem item) {
        // Removal matches by host address and bit index through NjBitItem equality.
        children.remove(item);
    }

    public void addItem(ReadItem item) {
        hostItems.add(item);
    }

    @Override
    public String getAddress() {
        return hostTag.getAddress();
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return hostTag.getTagPath();
    }

    @Override
    public NjDimension getDimensions() {
        return hostTag.getDimensions();
    }

    @Override
    public void setValue(DataValue value) {
        // Whole-value subscribers are served first, then each bit is extracted from the same
        // value.
        hostItems.stream().forEach(item -> item.setValue(value));
        children.forEach(bi -> {
            DataValue bitValue = NjByteUtil.getBitValue(value, bi.getBitIndex());
            bi.setValue(bitValue);
        });
    }

}
