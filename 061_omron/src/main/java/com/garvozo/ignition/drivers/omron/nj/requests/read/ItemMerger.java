/*
 * Contract for combining read items under one host tag into a single read, splitting a merged read
 * back apart, or merging into fixed-size blocks.
 */
package com.garvozo.ignition.drivers.omron.nj.requests.read;

import com.garvozo.ignition.drivers.omron.nj.NjTag;

import java.util.List;

public interface ItemMerger {
    NjReadItem merge(NjTag hostTag, List<MergeableReadItem> items);
    List<NjReadItem> separate(SeparableReadItem mergedItem);
    MultipartItem mergePartial(NjTag hostTag, List<MergeableReadItem> readItems, int blockSize);
}
