/*
 * Represents one bit of a host value, identified by host address and bit index. It passes an
 * already extracted bit value to every driver read item attached to it. Its value arrives from the
 * scalar or array element item that holds it as a child, which extracts the bit from its own
 * value.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.xopc.driver.api.items.DriverItem;
import com.garvozo.xopc.driver.api.items.ReadItem;

import java.util.List;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class NjBitItem implements NjReadItem {
    private final String hostAddress;
    private final List<ReadItem> items = Lists.newArrayList();
    private final int bitIndex;

    public NjBitItem(String address, ReadItem item, int bitIndex) {
        this.hostAddress = address;
        // The first item also supplies this bit's address.
        items.add(item);
        this.bitIndex = bitIndex;
    }

    public int getBitIndex() {
        return bitIndex;
    }

    public void addItem(ReadItem item) {
        items.add(item);
    }

    public String getHostAddress() {
        return hostAddress;
    }

    @Override
    public String getAddress() {
        // Uses the first attached item's address, or an empty string if none.
        return items.stream().findFirst().map(DriverItem::getAddress).orElse("");
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        // Returns null; the item stores only its host address, and its value comes from the host
        // item extracting its bit.
        return null;
    }

    @Override
    public NjDimension getDimensions() {
        return NjDimension.createScalar();
    }

    @Override
    public void setValue(DataValue value) {
        items.forEach(i -> i.setValue(value));
    }

    @Override
    public int hashCode() {
        // Only host address and bit index count, so two items for the same bit are equal whatever
        // items they hold.
        return Objects.hash(hostAddress, bitIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NjBitItem that = (NjBitItem) o;
        return Objects.equals(hostAddress, that.hostAddress) &&
            bitIndex == that.bitIndex;
    }

}
