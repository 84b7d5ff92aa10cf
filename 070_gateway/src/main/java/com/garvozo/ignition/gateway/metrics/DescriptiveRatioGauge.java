package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Gauge;

import java.util.Locale;
import java.util.function.Function;

/**
 * A ratio gauge with a descriptive string and units. Common alternative to
 * <code>DescriptiveGauge&lt;Double&gt;</code>.
 */
public abstract class DescriptiveRatioGauge implements Gauge<Double>, DescriptiveMetric {
    /**
     * Description and units are resolved per locale on each call, so the text follows the locale
     * asked for.
     */
    private final Function<Locale, String> description;
    private final Function<Locale, String> units;

    public DescriptiveRatioGauge(Function<Locale, String> description, Function<Locale, String> units) {
        this.description = description;
        this.units = units;
    }

    @Override
    public String getDescription(Locale locale) {
        return this.description.apply(locale);
    }

    @Override
    public String getUnits(Locale locale) {
        return this.units.apply(locale);
    }

    /**
     * Calculates the ratio.
     *
     * @return the ratio of the two metrics
     */
    public abstract Ratio getRatio();

    /**
     * A ratio of a numerator and a denominator.
     */
    public static class Ratio {
        public final double numerator;
        public final double denominator;

        /**
         * Creates a new ratio with the given numerator and denominator.
         *
         * @param numerator   the numerator of the ratio
         * @param denominator the denominator of the ratio
         * @return a ratio of {@code numerator:denominator}
         */
        public static Ratio of(double numerator, double denominator) {
            return new Ratio(numerator, denominator);
        }

        private Ratio(double numerator, double denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        /**
         * Calculates the ratio's value as a double.
         *
         * @return the ratio. If the denominator is {@code 0}, NaN or infinite, {@code NaN}
         */
        public double getValue() {
            // A zero, NaN or infinite denominator yields NaN rather than an infinity or zero, for
            // example 3:0 gives NaN and 3:4 gives 0.75.
            return (Double.isNaN(denominator) || Double.isInfinite(denominator) || denominator == 0) ? Double.NaN
                : (numerator / denominator);
        }

        @Override
        public String toString() {
            // Prints as "numerator:denominator", for example 3.0:4.0.
            return numerator + ":" + denominator;
        }
    }

    /**
     * Get the values that are wrong (denominator-numerator)
     *
     * @return the values that are wrong
     */
    public Double getErrorValue() {
        // Calls getRatio once, so both parts come from the same reading. For example, a ratio of
        // 7:10 gives an error value of 3.
        Ratio ratio = this.getRatio();
        return ratio.denominator - ratio.numerator;
    }

    @Override
    public Double getValue() {
        return this.getRatio().getValue();
    }
}
