/*
 * Reads a whole array tag in one request and distributes the result. Driver items attached to the
 * whole array receive the full value. Each element item receives the entry extracted at its
 * indices, using the host tag's dimensions. The element list is protected so that subclasses such
 * as the block and multipart items share it.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.xopc.driver.api.items.ReadItem;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class NjArrayItem implements NjReadItem, SeparableReadItem {
    private final List<ReadItem> arrayItems = Lists.newArrayList();
    private final NjTag hostTag;

    /**
     * Element items fed from the array value; the constructors and addElement fill it.
     */
    protected final List<NjArrayElementItem> elements = Lists.newArrayList();

    public NjArrayItem(NjTag hostTag) {
        this.hostTag = hostTag;
    }

    public NjArrayItem(NjTag hostTag, ReadItem item) {
        this(hostTag);
        arrayItems.add(item);
    }

    public NjArrayItem(NjTag hostTag, List<NjArrayElementItem> elements) {
        this(hostTag);
        this.elements.addAll(elements);
    }

    public void addElement(NjArrayElementItem item) {
        elements.add(item);
    }

    public void removeElement(NjArrayElementItem item) {
        // Removal matches by host tag and indices through NjArrayElementItem equality, not by
        // identity.
        elements.remove(item);
    }

    public void addItem(ReadItem item) {
        arrayItems.add(item);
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
        // Whole-array subscribers get the undivided value before the elements are split out.
        arrayItems.forEach(item -> item.setValue(value));
        elements.forEach(element -> element.setValue(
            ArrayUtil.getElementValue(
                hostTag.getDimensions().getElements(),
                element.getIndices(),
                value
            )
        ));
    }

    @Override
    public List<NjReadItem> getSubItems() {
        // Returns a new list, so callers changing it leave the elements untouched.
        return elements.stream().map(i -> i).collect(Collectors.toList());
    }

    @Override
    public int getCapacity() {
        // Capacity is the element count computed from the host tag's dimensions, not the number of
        // requested elements.
        return ArrayUtil.getTotalElements(this.hostTag.getDimensions().getElements());
    }
}
