/*
 * Wraps a Dropwizard Timer so it can report a localized description and units text, while each
 * update, timed call and reading goes to the wrapped timer. Callers time work through this
 * wrapper, and the durations land in the delegate. The counts, rates and snapshot read back also
 * come from the delegate, so these overrides leave the state inherited from Timer unused.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A Timer that carries localized description and units text and passes every reading and update
 * to another timer, so an existing timer can be registered with a description.
 */
public class DescriptiveDelegateTimer extends Timer implements DescriptiveMetric {

    /**
     * Holds all recorded durations; its rates and snapshot reflect every update, whether made
     * through this wrapper or directly on the delegate.
     */
    private final Timer delegate;
    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveDelegateTimer(Timer delegate, Function<Locale, String> description, Function<Locale, String> units) {
        this.delegate = delegate;
        this.description = description;
        this.units = units;
    }

    @Override
    public String getDescription(Locale locale) {
        return description.apply(locale);
    }

    @Override
    public String getUnits(Locale locale) {
        return units.apply(locale);
    }

    @Override
    public void update(long duration, TimeUnit unit) {
        delegate.update(duration, unit);
    }

    @Override
    public void update(Duration duration) {
        delegate.update(duration);
    }

    @Override
    public <T> T time(Callable<T> event) throws Exception {
        // The callable runs inside the delegate's timing, so its return value and any exception it
        // throws pass straight through to the caller.
        return delegate.time(event);
    }

    @Override
    public <T> T timeSupplier(Supplier<T> event) {
        return delegate.timeSupplier(event);
    }

    @Override
    public void time(Runnable event) {
        delegate.time(event);
    }

    /**
     * The context times against the delegate, so the elapsed time is recorded there.
     */
    @Override
    public Context time() {
        return delegate.time();
    }

    @Override
    public long getCount() {
        return delegate.getCount();
    }

    @Override
    public double getFifteenMinuteRate() {
        return delegate.getFifteenMinuteRate();
    }

    @Override
    public double getFiveMinuteRate() {
        return delegate.getFiveMinuteRate();
    }

    @Override
    public double getMeanRate() {
        return delegate.getMeanRate();
    }

    @Override
    public double getOneMinuteRate() {
        return delegate.getOneMinuteRate();
    }

    @Override
    public Snapshot getSnapshot() {
        // Percentiles and other statistics come from the delegate's reservoir, not from any state
        // of this wrapper.
        return delegate.getSnapshot();
    }
}
