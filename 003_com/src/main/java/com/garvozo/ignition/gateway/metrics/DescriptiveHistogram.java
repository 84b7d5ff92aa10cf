/*
 * A codahale Histogram with localized description and units text, supplied by locale functions
 * that run again on every request.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Reservoir;

import java.util.Locale;
import java.util.function.Function;

public class DescriptiveHistogram extends Histogram implements DescriptiveMetric {

    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveHistogram(Function<Locale, String> description, Function<Locale, String> units) {
        // Defaults to an exponentially decaying reservoir, the same one MetricBuilder uses for
        // plain histograms, so descriptive and plain histograms sample values alike.
        this(new ExponentiallyDecayingReservoir(), description, units);
    }

    public DescriptiveHistogram(Reservoir reservoir,
                                Function<Locale, String> description,
                                Function<Locale, String> units) {

        // The reservoir goes to the superclass first, because Java requires the super call before
        // any field assignment.
        super(reservoir);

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
}
