/*
 * Groups several write items behind one NjWriteItem so they can be sent as one write. Address, tag
 * path and write value come from the first item, while a status set on the group is passed to
 * every item. The type code and dimensions come from the host tag when one is given; derived
 * groups take the first item's type code instead.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.write;

import com.digitalpetri.enip.cip.epath.EPath;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;

import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class AggregateNjWriteItem implements NjWriteItem {
    private final Optional<NjTag> hostTag;
    private final List<NjWriteItem> items;

    private int tagType;

    public AggregateNjWriteItem(NjTag hostTag, List<NjWriteItem> items) {
        this.hostTag = Optional.ofNullable(hostTag);
        this.items = items;

        // A null host tag leaves the type code at -1.
        tagType = this.hostTag.map(NjTag::getTagType).orElse(-1);
    }

    private AggregateNjWriteItem(List<NjWriteItem> items) {
        this.items = items;
        this.hostTag = Optional.empty();

        // An empty list gives -1.
        tagType = items.stream().findFirst().map(NjWriteItem::getDataTypeCode).orElse(-1);
    }

    public static AggregateNjWriteItem createDerived(List<NjWriteItem> items) {
        return new AggregateNjWriteItem(items);
    }

    public NjDimension getDimensions() {
        // Without a host tag the group reports scalar dimensions.
        return hostTag.map(NjTag::getDimensions).orElse(NjDimension.createScalar());
    }

    @Override
    public int getDataTypeCode() {
        return this.tagType;
    }

    @Override
    public String getAddress() {
        // Address, path and value all read items.get(0), so the list must not be empty when these
        // are called.
        return items.get(0).getAddress();
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return items.get(0).getTagPath();
    }

    @Override
    public Variant getWriteValue() {
        return items.get(0).getWriteValue();
    }

    @Override
    public void setWriteStatus(StatusCode status) {
        items.forEach(item -> item.setWriteStatus(status));
    }
}
