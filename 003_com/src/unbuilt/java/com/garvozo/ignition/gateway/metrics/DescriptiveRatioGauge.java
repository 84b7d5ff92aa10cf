/*
 * A Double gauge with localized description and units, whose value is a ratio that subclasses
 * supply. Each read calls getRatio and divides, giving NaN instead of an infinite or undefined
 * result.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Gauge;

import java.util.Locale;
import java.util.function.Function;

public abstract class DescriptiveRatioGauge implements Gauge<Double>, DescriptiveMetric {

    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveRatioGauge(Function<Locale, String> description, Function<Locale, String> units) {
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

    public abstract Ratio getRatio();

    public static class Ratio {
        public final double numerator;
        public final double denominator;

        public static Ratio of(double numerator, double denominator) {
            return new Ratio(numerator, denominator);
        }

        private Ratio(double numerator, double denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        public double getValue() {
            // For example, of(3, 4) gives 0.75 and of(1, 0) gives NaN. A NaN or infinite
            // denominator also gives NaN, and a NaN numerator passes through the division as NaN.
            if ((Double.isNaN(denominator)) || (Double.isInfinite(denominator)) || (denominator == 0)) {
                return Double.NaN;
            }
            return numerator / denominator;
        }

        public String toString() {
            // Prints both parts as doubles, for example 3.0:4.0.
            return this.numerator + ":" + this.denominator;
        }
    }

    @Override
    public Double getValue() {
        return getRatio().getValue();
    }
}
