/*
 * Wraps an existing codahale Gauge so that it carries localized description and units text.
 * Readings pass unchanged to the wrapped gauge. The text comes from the locale functions each time
 * it is asked for.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Gauge;

import java.util.Locale;
import java.util.function.Function;

public class DescriptiveGauge<T> implements Gauge<T>, DescriptiveMetric {

    private final Gauge<T> gauge;
    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveGauge(Gauge<T> gauge, Function<Locale, String> description, Function<Locale, String> units) {
        this.gauge = gauge;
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
    public T getValue() {
        // Nothing is cached: each read reaches the wrapped gauge.
        return gauge.getValue();
    }
}
