/*
 * Reads one block of a multipart array read, holding the elements whose flattened indices fall in
 * the block that starts at blockOffset. At construction each element's flattened index, made
 * relative to blockOffset, is stored in indexMap. The smallest and largest of these become
 * firstIndex and lastIndex, and the request path points at the lowest element. When the value
 * arrives, each element takes the entry at its position relative to firstIndex, so the read spans
 * only the first through last requested element, gaps included.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.google.common.collect.Maps;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class NjArrayBlockItem extends NjArrayItem implements BlockItem {

    private int firstIndex = -1;
    private int lastIndex = -1;
    private EPath.PaddedEPath path;
    /**
     * Keys rely on NjArrayElementItem equality (host tag and indices), so two instances for the
     * same element share one entry.
     */
    private Map<NjArrayElementItem, Integer> indexMap = Maps.newHashMap();
    private int blockOffset;

    public NjArrayBlockItem(NjTag hostTag, int blockOffset, List<NjArrayElementItem> elements) {
        super(hostTag, elements);
        this.blockOffset = blockOffset;
        // blockOffset is assigned first because the relative indices computed here subtract it.
        updatePathAndIndices(hostTag);
    }

    private void updatePathAndIndices(NjTag tag) {
        elements.forEach(e -> {
            int flattenedIndex = ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), e.getIndices());
            // Example: with blockOffset 100, an element at flattened index 105 is stored as 5.
            indexMap.put(e, flattenedIndex - blockOffset);

        });

        // Sorting by relative index puts the lowest element first; firstIndex and the path both
        // come from it.
        List<Map.Entry<NjArrayElementItem, Integer>> sorted = indexMap.entrySet().stream()
            .sorted((e1, e2) -> e1.getValue() - e2.getValue())
            .collect(Collectors.toList());

        Optional<Map.Entry<NjArrayElementItem, Integer>> first = sorted.stream().findFirst();
        firstIndex = first.map(Map.Entry::getValue).orElse(-1);
        lastIndex = sorted.isEmpty() ? -1 : sorted.get(sorted.size() - 1).getValue();

        // With no elements both indices stay -1 and the path falls back to the whole tag.
        path = first.map(Map.Entry::getKey)
            .map(e -> createElementPath(tag, e.getIndices()))
            .orElse(tag.getTagPath());
    }

    private EPath.PaddedEPath createElementPath(NjTag tag, List<Integer> indices) {
        return tag.getTagPath()
            .append(new EPath.PaddedEPath(indices.stream()
                .map(LogicalSegment.MemberId::new)
                .collect(Collectors.toList())));
    }


    @Override
    public int getBlockOffset() {
        return blockOffset;
    }

    @Override
    public int getSize() {
        // Example: relative indices 3, 5 and 9 give 9 - 3 + 1 = 7 elements, counting the gaps
        // between requested ones.
        return elements.isEmpty() ? 0 : (lastIndex - firstIndex + 1);
    }

    @Override
    public NjReadItem getReadItem() {
        return this;
    }

    @Override
    public String getAddress() {
        return super.getAddress();
    }

    @Override
    public EPath.PaddedEPath getTagPath() {
        return path;
    }

    @Override
    public void setValue(DataValue value) {
        elements.forEach(e -> e.setValue(ArrayUtil.getElementValue(value, adjustedIndex(e))));
    }

    private int adjustedIndex(NjArrayElementItem e) {
        // Example: an element stored as 5 with firstIndex 3 reads entry 2 of the value, since the
        // read starts at the first element.
        return indexMap.get(e) - firstIndex;
    }
}
