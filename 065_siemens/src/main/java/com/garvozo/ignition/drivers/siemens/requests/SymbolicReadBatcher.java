package com.garvozo.ignition.drivers.siemens.requests;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list of {@link SymbolicReadItem} into greedy AgLink-call-sized chunks
 * under the caps of a {@link SymbolicBatchConfig}.
 */
public final class SymbolicReadBatcher {

    private SymbolicReadBatcher() {}

    /**
     * Greedy size-bounded split. Every item occupies a slot in its chunk regardless
     * of its state, so ordering is stable. If a single item's {@code estimateResponseBytes}
     * alone reaches {@code maxResponseBytes}, it is emitted as its own chunk.
     *
     * @param items ordered input list
     * @param estimator per-item byte estimator (production: {@link SymbolicSizeEstimator#descriptorBased()})
     * @param config per-call caps
     * @return list of chunks; input order preserved across chunks
     */
    public static <I extends SymbolicReadItem> List<List<I>> split(
            List<I> items,
            SymbolicSizeEstimator estimator,
            SymbolicBatchConfig config) {
        // Empty input yields an empty list of chunks, never an empty chunk.
        List<List<I>> batches = new ArrayList<>();
        List<I> current = new ArrayList<>();
        long currentBytes = 0;

        for (I item : items) {
            long itemBytes = estimator.estimateResponseBytes(item);

            // An item at or above the byte cap flushes the open chunk and goes alone, so it never
            // shares a call. Example: cap 1024, item 1024 bytes gets a solo chunk.
            if (itemBytes >= config.maxResponseBytes()) {
                if (!current.isEmpty()) {
                    batches.add(current);
                    current = new ArrayList<>();
                    currentBytes = 0;
                }
                List<I> solo = new ArrayList<>(1);
                solo.add(item);
                batches.add(solo);
                continue;
            }

            // Check the item cap before the byte cap; whichever trips first closes the chunk.
            // Example: cap 100 with 100 items open starts a new chunk for the 101st.
            boolean countOverflow = current.size() + 1 > config.maxItemsPerRequest();
            boolean byteOverflow  = currentBytes + itemBytes > config.maxResponseBytes();
            // A non-empty guard keeps the first item of a chunk from ever closing an empty chunk.
            if (!current.isEmpty() && (countOverflow || byteOverflow)) {
                batches.add(current);
                current = new ArrayList<>();
                currentBytes = 0;
            }
            current.add(item);
            currentBytes += itemBytes;
        }

        if (!current.isEmpty()) batches.add(current);
        return batches;
    }
}
