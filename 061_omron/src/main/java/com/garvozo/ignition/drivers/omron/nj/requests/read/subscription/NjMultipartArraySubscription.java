package com.garvozo.ignition.drivers.omron.nj.requests.read.subscription;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.drivers.omron.nj.NjTag;
import com.garvozo.ignition.drivers.omron.nj.requests.read.BlockItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.MultipartItem;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.util.ArrayUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Array subscription split into fixed-size blocks keyed by flattened index divided by blockSize.
 * Elements live only in the blocks, not in the inherited lists.
 */
public class NjMultipartArraySubscription extends NjArraySubscription implements MultipartItem {



    protected final Map<Integer, NjArrayBlockSubscription> blocks = Maps.newHashMap();
    protected final int blockSize;

    public NjMultipartArraySubscription(NjTag tag, int blockSize) {
        super(tag);

        this.blockSize = blockSize;
    }

    public void addPartial(NjArrayBlockSubscription partial) {
        // The key assumes blockOffset is a multiple of blockSize, e.g. offset 200 with size 100
        // gives key 2.
        blocks.put(partial.getBlockOffset() / blockSize, partial);
    }

    @Override
    public void addElement(NjElementSubscription item) {
        // get the overall flattened index of the element
        int index = ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), item.getIndices());
        // get the block to which the element belongs
        NjArrayBlockSubscription sub = blocks.get(index / blockSize);

        // Passes the absolute index, which the block converts to a block-relative one.
        sub.addElement(item, index);
    }

    @Override
    public void removeElement(NjElementSubscription item) {
        // get the overall flattened index of the element
        int index = ArrayUtil.getFlattenedIndex(tag.getDimensions().getElements(), item.getIndices());
        // get the block from which to remove the element
        NjArrayBlockSubscription sub = blocks.get(index / blockSize);

        sub.removeElement(item);
    }

    @Override
    public List<NjElementSubscription> getElements() {
        return blocks.values().stream()
                .flatMap(partial -> partial.getElements().stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<NjReadItem> getSubItems() {
        return getElements().stream().map(item -> (NjReadItem)item).collect(Collectors.toList());
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public List<BlockItem> getBlocks() {
        return Lists.newArrayList( blocks.values() );
    }

    /**
     * Check if we have any items
     * @return {@code true} if empty
     */
    @Override
    public boolean isEmpty() {
        // we do not have any subitems
        return blocks.values().stream()
                .allMatch(NjArraySubscription::isEmpty);
    }

    @Override
    public long getSamplingInterval() {
        // call get sampling rate on sub-blocks, which hold the elements
        // filter out any blocks that we may have, which are empty (size = 0)
        return blocks.values().stream()
                .filter(b -> b.getSize() > 0)
                .map(NjArrayBlockSubscription::getSamplingInterval)
                .sorted()
                .findFirst()
                .orElse(-1L);
    }
}
