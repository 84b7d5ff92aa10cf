package com.garvozo.ignition.common.util;

import java.util.concurrent.TimeUnit;

/**
 * A utility for repeatedly measuring elapsed time since an initial baseline.
 */
public class Stopwatch {

    /**
     * nanoTime is monotonic, so wall-clock adjustments do not change the elapsed value.
     */
    long nanosStart;

    /**
     * Construct this class with a baseline of now.
     */
    public Stopwatch() {
        start();
    }

    /**
     * Reset the baseline to now
     */
    public void start() {
        nanosStart = System.nanoTime();
    }

    /**
     * Returns elapsed time in milliseconds since the baseline
     */
    public long elapsed() {
        return elapsed(TimeUnit.MILLISECONDS);
    }

    /**
     * Returns elapsed in-units of the given {@code TimeUnit}
     */
    public long elapsed(TimeUnit units) {
        long elapsed = System.nanoTime() - nanosStart;
        // Conversion truncates toward zero. For example, 1,999,999 ns is 1 ms.
        return units.convert(elapsed, TimeUnit.NANOSECONDS);
    }
}
