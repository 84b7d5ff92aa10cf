package com.garvozo.ignition.drivers.omron.nj.util;

import java.util.Objects;

/**
 * One dimension of an array tag: the indices from start to end, both included, e.g. 0..9 holds
 * ten elements.
 */
public class NjElementRange {

    private final int startIndex;
    private final int endIndex;

    /**
     * A zero-based range of the given number of elements, e.g. 10 gives 0..9.
     */
    public NjElementRange(int range) {
        // A count of 0 gives 0..-1, which holds no elements.
        this(0, range - 1);
    }

    public NjElementRange(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * @return the number of elements in this dimension.
     */
    public int getRange() {
        // Both ends are included, e.g. 1..10 holds 10 elements.
        return endIndex - startIndex + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NjElementRange that)) return false;
        return startIndex == that.startIndex && endIndex == that.endIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startIndex, endIndex);
    }

    /**
     * A zero-based range prints as its element count ("10"), any other as "start..end", the two
     * forms {@link NjDimension#parse(String)} reads.
     */
    @Override
    public String toString() {
        // A zero-based range prints as its count so that parse gives back the same range: 0..9
        // prints "10" and 1..10 prints "1..10".
        return startIndex == 0 ? Integer.toString(getRange()) : startIndex + ".." + endIndex;
    }
}
