/*
 * Targets one element of an array tag. The address comes from the original write item rather than
 * the tag, and the path is the tag's path with the element indices appended.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.write;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.xopc.driver.api.items.WriteItem;

import java.util.List;
import java.util.stream.Collectors;

public class NjArrayElementWriteItem extends NjWriteItemImpl {
    protected final List<Integer> indices;

    public NjArrayElementWriteItem(NjTag tag, WriteItem item, List<Integer> indices) {
        super(tag, item);

        this.indices = indices;
    }

    @Override
    public String getAddress() {
        return item.getAddress();
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        // Each index becomes one MemberId logical segment, in list order; for example, indices [2,
        // 5] append segment 2 and then segment 5.
        return tag.getTagPath().append(new EPath.PaddedEPath(
                indices.stream().map(LogicalSegment.MemberId::new).collect(Collectors.toList())
        ));
    }
}
