/*
 * Times one span and, on close, records the same elapsed nanoseconds into every given timer, so it
 * suits try-with-resources.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

public class MultiTimerContext implements AutoCloseable {
    private final Timer[] timers;
    private final long start;

    public MultiTimerContext(Timer... timers) {
        this.timers = timers;
        start = System.nanoTime();
    }

    @Override
    public void close() {
        // start is never reset, so a second close records the full span again. With no timers,
        // nothing is recorded.
        long duration = System.nanoTime() - start;
        for (Timer t : timers) {
            t.update(duration, TimeUnit.NANOSECONDS);
        }
    }
}
