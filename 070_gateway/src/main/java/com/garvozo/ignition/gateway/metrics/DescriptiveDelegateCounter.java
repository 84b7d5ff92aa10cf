package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Counter;

import java.util.Locale;
import java.util.function.Function;

/**
 * A Counter that carries localized description and units text and passes every change and reading
 * to another counter, so an existing counter can be registered with a description.
 */
public class DescriptiveDelegateCounter extends Counter implements DescriptiveMetric {

    /**
     * Every change and reading goes to this counter, so the count held by the inherited Counter
     * state is never touched.
     */
    private final Counter delegate;
    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveDelegateCounter(Counter delegate, Function<Locale, String> description, Function<Locale, String> units) {
        this.delegate = delegate;
        this.description = description;
        this.units = units;
    }

    @Override
    public String getDescription(Locale locale) {
        // Applied on each call, so the text follows the locale asked for rather than one fixed at
        // construction.
        return description.apply(locale);
    }

    @Override
    public String getUnits(Locale locale) {
        return units.apply(locale);
    }

    @Override
    public void inc() {
        delegate.inc();
    }

    @Override
    public void inc(long n) {
        delegate.inc(n);
    }

    @Override
    public void dec() {
        delegate.dec();
    }

    @Override
    public void dec(long n) {
        delegate.dec(n);
    }

    @Override
    public long getCount() {
        return delegate.getCount();
    }
}
