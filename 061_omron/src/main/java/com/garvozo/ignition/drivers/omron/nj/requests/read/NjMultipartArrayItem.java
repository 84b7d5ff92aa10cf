/*
 * Splits an array read into blocks of blockSize elements. Each element is grouped by its flattened
 * index divided by blockSize. Each group becomes an NjArrayBlockItem whose offset is that quotient
 * times blockSize.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;

import java.util.List;
import java.util.stream.Collectors;

public class NjMultipartArrayItem extends NjArrayItem implements MultipartItem {

    List<BlockItem> blocks;
    protected int blockSize;

    public NjMultipartArrayItem(NjTag hostTag, List<NjArrayElementItem> elements, int blockSize) {
        super(hostTag, elements);

        this.blockSize = blockSize;
        // blockSize must be assigned before this call, because the grouping divides by it; a zero
        // size throws ArithmeticException.
        this.blocks = createBlocks(hostTag, elements);
    }

    private List<BlockItem> createBlocks(NjTag tag, List<NjArrayElementItem> elements) {
        // Example: with blockSize 50, flattened index 120 lands in group 2, giving a block offset
        // of 100.
        return elements.stream()
            .collect(Collectors.groupingBy(e -> (ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), e.getIndices()) / blockSize)))
            .entrySet().stream()
            .map(entry -> new NjArrayBlockItem(tag, entry.getKey() * blockSize, entry.getValue()))
            .collect(Collectors.toList());
    }


    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public List<BlockItem> getBlocks() {
        return blocks;
    }
}
