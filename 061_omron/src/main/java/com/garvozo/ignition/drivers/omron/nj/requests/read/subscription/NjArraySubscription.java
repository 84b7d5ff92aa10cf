/*
 * Groups every subscription on one array tag. Top-level items receive the whole array value, while
 * each element subscription receives one element taken at the flattened index kept in indexMap.
 * elements and indexMap are kept in step by addElement and removeElement, so an element is always
 * looked up by the same index that was stored for it. Capacity is the tag's total element count,
 * and the item count covers both kinds of subscriber.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read.subscription;

import com.digitalpetri.enip.cip.epath.EPath;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.SeparableReadItem;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjDimension;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class NjArraySubscription extends NjSubscriptionItem implements SeparableReadItem {


    protected final NjTag tag;
    protected final List<NjElementSubscription> elements = Lists.newArrayList();
    /**
     * Maps each element subscription to its flattened index across the tag's dimensions. The index
     * is absolute here, and subclasses may store it relative to an offset instead.
     */
    protected final Map<NjElementSubscription, Integer> indexMap = Maps.newHashMap();

    public NjArraySubscription(NjTag tag) {
        super(tag.getAddress(), tag.getTagPath());
        this.tag = tag;
    }

    @Override
    public void addItem(SubscriptionItem item) {
        items.add(item);
    }

    @Override
    public void removeItem(SubscriptionItem item) {
        items.remove(item);
    }

    public  void addElement(NjElementSubscription item) {
        elements.add(item);

        // Turns the element's multi-dimensional indices into one position within the flattened
        // array.
        Integer index = ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), item.getIndices());
        indexMap.put(item, index);
    }

    public void removeElement(NjElementSubscription item) {
        elements.remove(item);
        indexMap.remove(item);
    }

    /**
     * Only element subscriptions are considered, so top-level items do not affect the result. It
     * is -1 when there are no elements.
     */
    @Override
    public long getSamplingInterval() {
        return elements.stream().map(NjScalarSubscription::getSamplingInterval)
                .sorted()
                .findFirst()
                .orElse(-1L);
    }

    @Override
    public String getAddress() {
        return tag.getAddress();
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return tag.getTagPath();
    }

    @Override
    public NjDimension getDimensions() {
        return tag.getDimensions();
    }

    /**
     * Top-level items get the value unchanged, and each element gets the slice at its stored
     * index.
     */
    @Override
    public void setValue(DataValue value) {
        // delegate to top-level items
        items.forEach(i -> i.setValue(value));
        // delegate to subscriptions representing individual array elements
        elements.stream().forEach(e -> e.setValue(ArrayUtil.getElementValue(value, indexMap.get(e))));
    }

    @Override
    public boolean isEmpty() {
        // both the element subscriptions and the top-level items are checked
        return items.isEmpty() && elements.isEmpty();
    }

    public List<NjElementSubscription> getElements() {
        return elements;
    }

    /**
     * Exposes the element subscriptions as separate read items.
     */
    @Override
    public List<NjReadItem> getSubItems() {
        return elements.stream().map(i -> (NjReadItem)i).collect(Collectors.toList());
    }

    @Override
    public int getCapacity() {
        return  ArrayUtil.getTotalElements(tag.getDimensions().getElements());
    }

    @Override
    public int getItemCount() {
        // Counts top-level items as well as element subscriptions.
        return items.size() + elements.size();
    }

}
