/*
 * Wraps a Dropwizard Meter so it can report a localized description and units text, while every
 * mark and reading goes to the wrapped meter. None of the overrides touch the state this object
 * inherits from Meter, so counts and rates come only from the delegate. Callers mark this wrapper
 * and readers get the delegate's numbers.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Meter;

import java.util.Locale;
import java.util.function.Function;

/**
 * A Meter that carries localized description and units text and passes every mark and reading to
 * another meter, so an existing meter can be registered with a description.
 */
public class DescriptiveDelegateMeter extends Meter implements DescriptiveMetric {

    /**
     * Receives every mark and answers every count and rate query, so anything else holding the
     * same meter sees the same numbers.
     */
    private final Meter delegate;
    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveDelegateMeter(Meter delegate, Function<Locale, String> description, Function<Locale, String> units) {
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
    public void mark() {
        delegate.mark();
    }

    @Override
    public void mark(long n) {
        delegate.mark(n);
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
}
