package com.garvozo.ignition.gateway.historian.metric;

import com.codahale.metrics.Clock;
import com.codahale.metrics.ExponentialMovingAverages;
import com.codahale.metrics.Meter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/**
 * A {@link Meter} implementation that calculates the average rate based on
 * projected processing times. The meter tracks total operation duration through
 * {@link #mark(long, long)} calls and computes events/second rates based on that total duration
 * rather than elapsed time.
 */
public class ProjectedMeter extends Meter {
    private static final double NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);
    private static final String UNSUPPORTED_MESSAGE =
        "ProjectedMeter calculates rates based on actual processing duration. Standard mark() operations are not supported as they lack duration information.\n";
    private final LongAdder durationNanos = new LongAdder();
    private final LongAdder totalEvents = new LongAdder();

    public ProjectedMeter() {
    }

    public ProjectedMeter(Clock clock) {
        super(new ExponentialMovingAverages(clock));
    }

    /**
     * Events, and an associated duration, have been added to this meter. Calls with a non-positive
     * event count or duration are ignored.
     *
     * @param events the number of events that occurred
     * @param durationNanos the time during which these events occurred
     */
    public void mark(long events, long durationNanos) {
        // Skipping non-positive values keeps the rate division away from zero or negative
        // durations and keeps the summed duration from shrinking.
        if (events <= 0 || durationNanos <= 0) {
            return;
        }

        this.durationNanos.add(durationNanos);
        totalEvents.add(events);
        // Converts this batch to a per-second rate so the moving averages see throughput rather
        // than raw counts, e.g. 500 events over 250,000,000 ns gives 2000 events/second; the cast
        // truncates any fraction and a rate under one event per second becomes zero.
        long eventsPerSecond = (long) ((events * NANOS_PER_SECOND) / durationNanos);
        super.mark(eventsPerSecond);
    }

    @Override
    public void mark() {
        // The plain mark forms carry no duration, so allowing them would skew the duration-based
        // mean rate.
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public void mark(long n) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public double getMeanRate() {
        long totalNanos = durationNanos.sum();

        // Nothing has been marked yet, so return zero rather than divide by zero.
        if (totalNanos == 0) {
            return 0.0;
        }

        // Mean rate is the total marked events divided by summed marked duration, not wall-clock
        // time since creation.
        return (totalEvents.sum() * NANOS_PER_SECOND) / totalNanos;
    }
}
