/*
 * Tracks a contiguous run of one array tag's elements that are read together as a block. Each
 * element's flattened index is stored in indexMap relative to blockOffset. After every add or
 * remove, updatePathAndSize recomputes the lowest and highest stored index, points path at the
 * lowest element and so fixes the size. setValue then treats position 0 of the incoming value as
 * that lowest element. For example, with blockOffset 100 and elements at flattened 105 and 110,
 * the stored indices are 5 and 10, the size is 6, and the elements read positions 0 and 5.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read.subscription;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.requests.read.BlockItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class NjArrayBlockSubscription extends NjArraySubscription implements BlockItem {


    /**
     * Flattened index at which this block starts; stored indices are measured from here.
     */
    private int blockOffset;

    /**
     * Lowest and highest stored index among current elements; -1 while the block has no elements.
     */
    private int firstElementIndex = -1;
    private int lastElementIndex = -1;

    /**
     * All given elements are registered first and the path and size are recomputed only once
     * afterwards.
     */
    public NjArrayBlockSubscription(NjTag tag, int blockOffset, List<NjElementSubscription> elements) {
        super(tag);
        this.blockOffset = blockOffset;

        elements.forEach (e -> {
            Integer flattenedIndex = ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), e.getIndices());
            this.elements.add(e);
            indexMap.put(e, flattenedIndex - blockOffset);
        });

        updatePathAndSize();
    }

    @Override
    public int getBlockOffset() {
        return blockOffset;
    }

    @Override
    public int getSize() {
        // Counts the span from the first to the last subscribed element, including any
        // unsubscribed elements between them.
        return elements.isEmpty() ? 0 : lastElementIndex - firstElementIndex + 1;
    }

    @Override
    public NjReadItem getReadItem() {
        return this;
    }

    @Override
    public void addElement(NjElementSubscription item) {
        Integer index = ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), item.getIndices());
        addElement(item, index);
    }

    /**
     * The flattened index is absolute across the whole array and is converted to block-relative
     * here, so a multipart parent can pass the index it already computed.
     */
    public void addElement(NjElementSubscription item, int flattenedIndex) {
        elements.add(item);
        indexMap.put(item, flattenedIndex - blockOffset);
        updatePathAndSize();
    }

    @Override
    public void removeElement(NjElementSubscription item) {
        elements.remove(item);
        indexMap.remove(item);

        updatePathAndSize();
    }

    /**
     * Sorts the entries by stored index, ascending, so the first and last entries give the block's
     * bounds.
     */
    private void updatePathAndSize() {

        List<Map.Entry<NjElementSubscription, Integer>> sorted = indexMap.entrySet().stream()
                .sorted((e1, e2) -> e1.getValue() - e2.getValue())
                .collect(Collectors.toList());

        // update path if we have a new first element index
        Optional<Map.Entry<NjElementSubscription, Integer>> first = sorted.stream().findFirst();

        // The path is rebuilt only when the lowest index changes. When the block becomes empty,
        // the lowest index falls back to -1 and the previous path is kept.
        if (firstElementIndex != first.map(Map.Entry::getValue).orElse(-1)) {
            firstElementIndex = first.map(Map.Entry::getValue).orElse(-1);

            path = first.map(Map.Entry::getKey)
                    .map(e -> createElementPath(e.getIndices()))
                    .orElse(path);
        }

        // update size if we have a new last element index
        int last = sorted.isEmpty()
                ? -1
                : sorted.get(sorted.size() -1).getValue();

        if (last != lastElementIndex) {
            lastElementIndex = last;
        }
    }

    /**
     * Appends one member-id logical segment per index to the tag path, so the read starts at that
     * element. For example, indices [2, 3] add two segments, 2 then 3.
     */
    private EPath.PaddedEPath createElementPath(List<Integer> indices) {
        return tag.getTagPath().append(
                new EPath.PaddedEPath(
                        indices.stream()
                                .map(LogicalSegment.MemberId::new)
                                .collect(Collectors.toList())
                )
        );
    }

    @Override
    public void setValue(DataValue value) {

        // set values to each element subscription
        elements.stream().forEach(e -> e.setValue(ArrayUtil.getElementValue(value, adjustedIndex(e))));
    }

    /**
     * Converts a block-relative index into a position within the value read from path. For
     * example, stored 10 minus first 5 gives position 5.
     */
    private int adjustedIndex(NjElementSubscription e) {
        return indexMap.get(e) - firstElementIndex;
    }

    /**
     * Uses the fastest (smallest) sampling interval among the elements, or -1 when there are none.
     */
    @Override
    public long getSamplingInterval() {
        return elements.stream()
                .map(NjScalarSubscription::getSamplingInterval)
                .sorted()
                .findFirst()
                .orElse(-1L);
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return path;
    }
}
