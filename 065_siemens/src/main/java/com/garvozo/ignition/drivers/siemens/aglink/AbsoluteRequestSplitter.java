package com.garvozo.ignition.drivers.siemens.aglink;

import com.garvozo.ignition.drivers.siemens.SiemensAddressableItem;
import com.garvozo.ignition.drivers.siemens.requests.AbsoluteBatchConfig;
import com.garvozo.ignition.drivers.siemens.requests.ReadWriteDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kotlin.Pair;
import kotlin.ranges.IntRange;

/**
 * Splits coalesced same-DB address gaps into per-call chunks whose accumulated payload stays within
 * {@link AbsoluteBatchConfig#payloadBudgetBytes}.
 *
 * <p>Input: list of (mergedRange, items) pairs as produced by {@link RangeOptimizer#optimize}. Each
 * <em>mergedRange</em> is the union [min start .. max end] of all items in that coalesced group and may span a gap
 * containing zero or more non-polled addresses. Each group's items are sorted by start address internally, then greedily
 * accumulated.
 *
 * <p>Tag-size / PDU-capacity awareness is intentionally minimal at this layer: the primary goal is to break a gap so
 * the group does not force an over-large single call. PDU fitting is handled by the downstream
 * {@link AbsolutePduPacker}. The only constraint applied here:
 *
 * <ul>
 *   <li>On break, the current chunk is flushed and a new chunk opens.</li>
 *   <li>If a single item's own payload already exceeds the budget it is emitted solo (no further break applied).
 *   <li>Output pair's {@link IntRange} is the actual min/max address of the items in that sub-chunk, not the merged
 *       gap-inclusive range.
 * </ul>
 *
 * <p>Pure function — no instance state, no hardware contact.
 */
public final class AbsoluteRequestSplitter {

    private AbsoluteRequestSplitter() {
    }

    /**
     * Split a list of (mergedRange, items) pairs into sub-chunks whose accumulated payload stays within
     * {@code config.payloadBudgetBytes(direction)}.
     *
     * @param coalesced the per-DB coalesced range/items pairs produced upstream by {@link RangeOptimizer#optimize}; at
     *     call sites, covers a single data-block per invocation
     * @param spanOf returns the byte-address span of an item <em>within its own DB</em>; for array tags this must
     *     span the full flattened byte extent ({@code logicalCount * byteCount}), not just
     *     {@code (startIndex..endIndex)}, so the splitter sees the true wire cost
     * @param elemSize byte width per element matching the {@code spanOf} values (1 for byte/bit; 2 for counter
     *     and timer)
     * @param direction controls which access-size the budget uses
     */
    public static <T extends SiemensAddressableItem> List<Pair<IntRange, List<T>>> split(
            List<Pair<IntRange, List<T>>> coalesced,
            Function<T, IntRange> spanOf,
            int elemSize,
            ReadWriteDirection direction,
            AbsoluteBatchConfig config) {
        List<Pair<IntRange, List<T>>> result = new ArrayList<>();

        for (Pair<IntRange, List<T>> pair : coalesced) {
            List<T> items = pair.component2();
            if (items.isEmpty()) {
                continue;
            }

            // Sorted on a copy so the caller's list keeps its order; spanOf runs once per
            // comparison, so it should be cheap and stable.
            List<T> sorted = new ArrayList<>(items);
            // The greedy pass needs ascending starts so chunkStart is the minimum of the chunk and
            // the span check below stays correct.
            sorted.sort(Comparator.comparingInt(i -> spanOf.apply(i).getStart()));

            List<T> chunkItems = new ArrayList<>();
            // These values are read only after chunkItems is non-empty, which resets them; the
            // zero start is never emitted.
            int chunkStart = 0;
            int chunkEnd = 0;
            // Read per group, though it depends only on direction and config, so it is the same
            // for every group.
            int budgetBytes = config.payloadBudgetBytes(direction);

            for (T item : sorted) {
                IntRange span = spanOf.apply(item);
                int itemStart = span.getStart();
                int itemEnd = span.getEndInclusive();
                // Cost is measured in address units times elemSize; for counters with elemSize 2,
                // span 10..19 costs 20 bytes.
                if (payloadBytes(itemStart, itemEnd, elemSize) > budgetBytes) {
                    // Flush any current accumulation, then emit this item solo
                    if (!chunkItems.isEmpty()) {
                        // The flushed chunk is handed out as-is; a fresh list is opened rather
                        // than cleared, since the emitted pair keeps a reference.
                        result.add(new Pair<>(new IntRange(chunkStart, chunkEnd), chunkItems));
                        chunkItems = new ArrayList<>();
                    }
                    List<T> solo = new ArrayList<>(1);
                    solo.add(item);
                    result.add(new Pair<>(new IntRange(itemStart, itemEnd), solo));
                    continue;
                }

                if (!chunkItems.isEmpty()) {
                    // Span cost counts the holes between items too: items at 0..3 and 100..103
                    // cost 104 bytes, not 8, so wide gaps force a break.
                    int newEnd = Math.max(chunkEnd, itemEnd);
                    if (payloadBytes(chunkStart, newEnd, elemSize) > budgetBytes) {
                        // Admitting this item would blow the budget — flush the current chunk first
                        result.add(new Pair<>(new IntRange(chunkStart, chunkEnd), chunkItems));
                        chunkItems = new ArrayList<>();
                    }
                }

                if (chunkItems.isEmpty()) {
                    chunkStart = itemStart;
                    chunkEnd = itemEnd;
                } else {
                    // Max, not itemEnd, because an earlier, longer item may already reach past
                    // this one's end.
                    chunkEnd = Math.max(chunkEnd, itemEnd);
                }
                chunkItems.add(item);
            }

            if (!chunkItems.isEmpty()) {
                result.add(new Pair<>(new IntRange(chunkStart, chunkEnd), chunkItems));
            }
        }

        return result;
    }

    /**
     * Byte-size of a closed [{@code start}, {@code end}] interval with {@code elemSize} bytes per address unit.
     *
     * <p>Uses {@code long} arithmetic to avoid 32-bit overflow on large ranges.
     */
    private static long payloadBytes(int start, int end, int elemSize) {
        // Long math keeps end - start + 1 from overflowing; for 0..Integer.MAX_VALUE int would
        // wrap to a negative count.
        long count = (long) end - start + 1L;
        return count * elemSize;
    }
}
