/*
 * Keeps a moving average of the last n values in a ring buffer, updating a running sum by removing
 * the overwritten slot and adding the new value. update and getAverage are synchronized, so count,
 * sum and average change together.
 */
package com.garvozo.ignition.common;

import java.util.Arrays;

public class MovingAverage {

    private static int DEFAULT_N = 5;
    long count = 0;
    double sum = 0;
    double average = 0;
    final int n;
    final Number[] lastValues;

    public MovingAverage() {
        this(DEFAULT_N);
    }

    public MovingAverage(int n) {
        this.n = n;
        this.lastValues = new Number[this.n];
        // Zero-filling lets the first n updates subtract 0 from the sum without a special case.
        Arrays.fill(this.lastValues, 0);
    }

    public synchronized <T extends Number> void update(T amount) {
        // The slot cycles through 0..n-1; with n = 3, the fourth update (count 3) overwrites slot
        // 0 and drops the first value from the sum. An n of 0 makes this modulo throw
        // ArithmeticException.
        int index = (int)(count % n);
        sum -= lastValues[index].doubleValue();
        lastValues[index] = amount;
        sum += lastValues[index].doubleValue();
        // The average is recomputed only when count was already at least n before this update, so
        // it keeps its previous value, 0 at first, through the first n updates.
        if (count >= n) {
            average = (sum / n);
        }
        count += 1;
    }

    public synchronized double getAverage() {
        return average;
    }
}
