package com.garvozo.ignition.drivers.mitsubishi.requests;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * Splits items into consecutive groups by summed size, keeping input order, so each group fits one
 * random request of at most maxSize points.
 */
public class RandomOptimizer {
    private final int maxSize;

    public RandomOptimizer(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Partition {@code items} into consecutive groups whose total size does not exceed {@code maxSize}.
     *
     * @param items       items to partition
     * @param getItemSize function that returns the size of the item
     * @return list of partitioned groups
     */
    public <T> List<List<T>> optimize(List<T> items, Function<T, Integer> getItemSize) {
        List<List<T>> optimized = new LinkedList<>();
        int startIndex = 0;
        int currentSize = 0;

        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            currentSize += getItemSize.apply(item);

            // The item that overflows starts the next group. An item larger than maxSize on its
            // own still gets a group by itself, and when that happens first an empty group is
            // added, because subList(0, 0) runs before it. Example with maxSize 10 and sizes 4, 5,
            // 3: the groups are [4, 5] and [3].
            if (currentSize > maxSize) {
                optimized.add(items.subList(startIndex, i));
                startIndex = i;
                currentSize = getItemSize.apply(item);
            }
        }

        // Adds the last open group. Empty input gives an empty result. The groups are subList
        // views backed by items.
        if (startIndex != items.size()) {
            optimized.add(items.subList(startIndex, items.size()));
        }

        return optimized;
    }
}
