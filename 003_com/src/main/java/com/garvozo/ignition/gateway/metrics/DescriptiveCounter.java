/*
 * A codahale Counter that also reports description and units text for a locale. Both texts come
 * from the supplied locale functions, which run again on every request, so no computed string is
 * ever stored.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Counter;

import java.util.Locale;
import java.util.function.Function;

public class DescriptiveCounter extends Counter implements DescriptiveMetric {

    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveCounter(Function<Locale, String> description, Function<Locale, String> units) {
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
