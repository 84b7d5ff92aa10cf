/*
 * A codahale Timer that also reports description and units text for a locale. Both texts come from
 * the stored locale functions, which run again on each call.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Timer;

import java.util.Locale;
import java.util.function.Function;

public class DescriptiveTimer extends Timer implements DescriptiveMetric {

    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveTimer(Function<Locale, String> description, Function<Locale, String> units) {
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
