package com.garvozo.ignition.drivers.micro800.tags;

/**
 * One dimension of an array: the indices from start to endInclusive, both ends included, e.g.
 * 1..3 holds three elements.
 */
public class Micro800ElementRange {

    private final int start;
    private final int endInclusive;

    /**
     * A zero-based range of elementCount elements, e.g. 5 gives 0..4.
     */
    public Micro800ElementRange(int elementCount) {
        // Zero gives 0..-1, which has a count of 0. One gives 0..0.
        this(0, elementCount - 1);
    }

    public Micro800ElementRange(int start, int endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    public int getStart() {
        return start;
    }

    public int getEndInclusive() {
        return endInclusive;
    }

    public int getElementCount() {
        // For example, 1..3 gives 3 - 1 + 1 = 3. Nothing checks that end is at least start, so a
        // reversed range gives zero or a negative count.
        return endInclusive - start + 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Micro800ElementRange that)) return false;

        return start == that.start && endInclusive == that.endInclusive;
    }

    @Override
    public int hashCode() {
        // Both fields feed the hash, so equal ranges always hash equally.
        return 31 * start + endInclusive;
    }

    @Override
    public String toString() {
        return start + ".." + endInclusive;
    }
}
