/*
 * Groups items by integer ranges so that nearby ranges can be served by one combined request. Each
 * item is mapped to its range, the list is sorted by range start, and then neighbours are merged
 * left to right while the gap and span limits allow it. A merged range is compared again with the
 * next one, so a chain of close ranges collapses into one group. optimize does this recursively
 * with immutable lists, and optimizeInPlace uses a LinkedList that it edits in place.
 */
package com.garvozo.ignition.gateway.opcua.drivers

import java.util.LinkedList

/**
 * maxGap is how many unused positions may lie between merged ranges; maxSize caps last minus first
 * of a merged range, so 0..9 counts as 9.
 */
class RangeOptimizer(
    private val maxGap: Int = 0,
    private val maxSize: Int = Int.MAX_VALUE) {

    private data class RangeItems<T>(
        val range: IntRange,
        val items: List<T>) {

        constructor(range: IntRange, item: T) : this(range, listOf(item))

        fun combine(other: RangeItems<T>): RangeItems<T> =
            RangeItems(range.combine(other.range), items + other.items)

        private fun IntRange.combine(other: IntRange): IntRange =
            first.coerceAtMost(other.first)..last.coerceAtLeast(other.last)
    }

    fun <T> optimize(items: List<T>, getRange: (T) -> IntRange): List<Pair<IntRange, List<T>>> {
        val rangeItems = items
            .map { item -> RangeItems(getRange(item), item) }

        return merge(maxGap, maxSize, rangeItems)
            .map { it.range to it.items }
    }

    private fun <T> merge(maxGap: Int = 0, maxSize: Int = Int.MAX_VALUE, ranges: List<RangeItems<T>>): List<RangeItems<T>> =
        doMerge(maxGap, maxSize, ranges.sortedBy { it.range.first }, emptyList())

    // the accumulator holds the finished ranges in reverse order
    private fun <T> doMerge(maxGap: Int, maxSize: Int, ranges: List<RangeItems<T>>, accumulator: List<RangeItems<T>>): List<RangeItems<T>> {
        // With zero or one range left, that range is put in front of the reversed accumulator and
        // the whole list is reversed back into ascending order.
        return if (ranges.size < 2) {
            (ranges + accumulator).reversed()
        } else {
            val x = ranges[0]
            val y = ranges[1]
            val remaining = ranges.subList(2, ranges.size)

            // Example: 0..4 and 6..9 with maxGap 1: 6 <= 4+1+1 holds and the span is 9-0=9, so
            // they merge if maxSize is at least 9.
            if (y.range.first <= x.range.last + 1 + maxGap &&
                y.range.last.coerceAtLeast(x.range.last) - x.range.first <= maxSize) {

                val merged = x.combine(y)
                doMerge(maxGap, maxSize, listOf(merged) + remaining, accumulator)
            } else {
                // x can no longer grow, so it moves to the accumulator and y becomes the new head.
                doMerge(maxGap, maxSize, listOf(y) + remaining, listOf(x) + accumulator)
            }
        }
    }

    /**
     * Sorts by range start like optimize, but merges by editing a LinkedList in place.
     */
    fun <T> optimizeInPlace(items: List<T>, getRange: (T) -> IntRange): List<Pair<IntRange, List<T>>> {
        val rangeItems = LinkedList<RangeItems<T>>()
        items.forEach { item ->
            rangeItems += RangeItems(getRange(item), item)
        }

        // Lists of size 0 or 1 need no sorting.
        if (rangeItems.size > 1) rangeItems.sortBy { it.range.first }
        doMergeInPlace(maxGap, maxSize, rangeItems)

        return rangeItems.map { it.range to it.items }
    }

    private fun <T> doMergeInPlace(maxGap: Int, maxSize: Int, ranges: LinkedList<RangeItems<T>>) {
        var i = 0
        while (i + 1 < ranges.size) {
            val curr = ranges[i]
            val next = ranges[i + 1]

            // Unlike doMerge there is no +1 here: with maxGap 0, 0..4 and 5..9 merge in optimize
            // but stay apart in this method.
            if (next.range.first <= curr.range.last + maxGap &&
                next.range.last.coerceAtLeast(curr.range.last) - curr.range.first <= maxSize) {
                // combines the two ranges in-place
                ranges[i] = curr.combine(next)
                ranges.removeAt(i + 1)
                // i does not advance, so the combined range is tested against the following one.
                continue
            }
            i++
        }
    }
}
