/*
 * Merges two inclusive integer ranges into the smallest range covering both, including any gap
 * between them.
 */
package com.garvozo.ignition.drivers.mitsubishi.util;

import kotlin.ranges.IntRange;

public final class Ranges {
    private Ranges() {
    }

    public static IntRange combine(IntRange r1, IntRange r2) {
        return new IntRange(Math.min(r1.getFirst(), r2.getFirst()), Math.max(r1.getLast(), r2.getLast()));
    }

}
