/*
 * Groups items by the integer range each covers, so nearby ranges can be served together. Each
 * item is wrapped with its range, and the wrappers are sorted by start. Neighbouring ranges are
 * then merged while the gap between them is at most maxGap and the merged span stays under
 * maxSize. The result pairs each merged range with the items it absorbed, in start order.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.LinkedList
import kotlin.math.max
import kotlin.math.min

class RangeOptimizer(
    private val maxGap: Int = 0,
    private val maxSize: Int = Int.MAX_VALUE
) {
    fun <T> optimize(
        items: List<T>,
        getRange: T.() -> IntRange
    ): List<Pair<IntRange, List<T>>> {
        val rangeItems = LinkedList(
            items.map { item ->
                RangeItems(
                    range = item.getRange(),
                    item = item
                )
            }
        )
        rangeItems.sortBy { it.range.first }

        merge(
            maxGap = maxGap,
            maxSize = maxSize,
            ranges = rangeItems
        )

        return rangeItems.map {
            it.range to it.items
        }
    }

    // Merges neighbouring sorted ranges in place while the gap and the resulting span stay within limits.
    private fun <T> merge(maxGap: Int, maxSize: Int, ranges: LinkedList<RangeItems<T>>) {
        var index = 0
        while (index + 1 < ranges.size) {
            val currRange = ranges[index]
            val nextRange = ranges[index + 1]

            // Ranges touch or overlap when the next start is at most one past the current end plus
            // maxGap; with maxGap 2, 0..4 and 7..9 group because 7 <= 4+2+1.
            val canGroup = nextRange.range.first <= currRange.range.last + maxGap + 1
            // The span is measured as last minus first, and max covers a next range that lies
            // wholly inside the current one; merging 0..4 with 7..9 gives 9, which must be below
            // maxSize.
            val reasonableSize = max(currRange.range.last, nextRange.range.last) - currRange.range.first
            val reasonableRange = reasonableSize < maxSize

            if (canGroup && reasonableRange) {
                // The index stays put, so the merged range is next compared with its new neighbour
                // and can keep growing.
                ranges[index] = currRange.combine(nextRange)
                ranges.removeAt(index + 1)
            } else {
                index++
            }
        }
    }

    private data class RangeItems<T>(
        val range: IntRange,
        val items: List<T>
    ) {
        constructor(range: IntRange, item: T) : this(range, listOf(item))

        fun combine(other: RangeItems<T>): RangeItems<T> = RangeItems(this.range.combine(other.range), this.items + other.items)

        private fun IntRange.combine(other: IntRange): IntRange {
            val min = min(this.first, other.first)
            val max = max(this.last, other.last)
            return min..max
        }
    }
}
