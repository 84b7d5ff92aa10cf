/*
 * Fluent builder for Dropwizard metrics that can attach a localized description and units. Setters
 * store the registry, the name and two locale-to-string functions and return this, so calls chain
 * before a build or getOrAdd call. Each build method returns a plain metric, or the one passed in,
 * when neither description nor units was set, and a descriptive wrapper otherwise. Each getOrAdd
 * method checks that registry and name are set, then asks the registry for the metric under that
 * name, building one only when none is registered. The builder is mutable, so later setter calls
 * change what subsequent builds produce.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.RatioGauge;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.BundleUtil;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public class MetricBuilder {
    private MetricRegistry registry;
    private String name;

    public static MetricBuilder newBuilder() {
        return new MetricBuilder();
    }

    /**
     * Null means not set; together with units this decides between plain and descriptive metrics
     * in every build method.
     */
    private Function<Locale, String> description = null;
    private Function<Locale, String> units = null;

    public MetricBuilder registry(MetricRegistry registry) {
        this.registry = registry;
        return this;
    }

    public MetricBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * MetricRegistry.name joins the parts with dots, so ("gateway", "db", "pool") gives
     * "gateway.db.pool".
     */
    public MetricBuilder name(String category, String... names) {
        this.name = MetricRegistry.name(category, names);
        return this;
    }

    /**
     * A later description or descriptionKey call replaces this one; the same string is returned
     * for every locale.
     */
    public MetricBuilder description(String description) {
        this.description = ignored -> description;
        return this;
    }

    /**
     * The key is looked up through BundleUtil each time a description is requested, so the text
     * follows the requesting locale instead of being fixed at build time.
     */
    public MetricBuilder descriptionKey(String key) {
        this.description = locale -> BundleUtil.i18n(locale, key);
        return this;
    }

    public MetricBuilder units(String units) {
        this.units = ignored -> units;
        return this;
    }

    /**
     * Like descriptionKey, resolved on each request for the given locale.
     */
    public MetricBuilder unitsKey(String key) {
        this.units = locale -> BundleUtil.i18n(locale, key);
        return this;
    }

    /**
     * Lets a descriptive metric be built when only one of description and units was set: the
     * missing one reads as an empty string for every locale.
     */
    private static Function<Locale, String> emptyStringIfNull(Function<Locale, String> function) {
        return function == null ? (ignored) -> "" : function;
    }

    /**
     * Returns the given gauge itself when nothing descriptive was set, so callers cannot count on
     * receiving a new object.
     */
    public <T> Gauge<T> buildGauge(Gauge<T> gauge) {
        if (this.description == null && this.units == null) {
            return gauge;
        } else {
            return new DescriptiveGauge<>(gauge, emptyStringIfNull(this.description), emptyStringIfNull(this.units));
        }
    }

    public <T> Gauge<T> getOrAddGauge(Gauge<T> gauge) {
        // Throws NullPointerException with this message if registry() was never called; the same
        // two checks guard every getOrAdd method.
        Objects.requireNonNull(this.registry, "No registry provided");
        Objects.requireNonNull(this.name, "No name provided");
        // The supplier runs only when nothing is registered under this name; otherwise the
        // existing gauge is returned and both the argument and this builder's description are
        // ignored.
        return this.registry.gauge(this.name, () -> this.buildGauge(gauge));
    }

    public Counter buildCounter() {
        if (this.description == null && this.units == null) {
            return new Counter();
        } else {
            return new DescriptiveCounter(emptyStringIfNull(this.description), emptyStringIfNull(this.units));
        }
    }

    public Counter getOrAddCounter() {
        Objects.requireNonNull(this.registry, "No registry provided");
        Objects.requireNonNull(this.name, "No name provided");
        return this.registry.counter(this.name, this::buildCounter);
    }

    /**
     * The plain histogram uses an exponentially decaying reservoir.
     */
    public Histogram buildHistogram() {
        if (this.description == null && this.units == null) {
            return new Histogram(new ExponentiallyDecayingReservoir());
        } else {
            return new DescriptiveHistogram(emptyStringIfNull(this.description), emptyStringIfNull(this.units));
        }
    }

    public Histogram getOrAddHistogram() {
        Objects.requireNonNull(this.registry, "No registry provided");
        Objects.requireNonNull(this.name, "No name provided");
        return this.registry.histogram(this.name, this::buildHistogram);
    }

    /**
     * Reads both suppliers on every value request and relies on the library RatioGauge, which
     * yields NaN for a zero, NaN or infinite denominator.
     */
    public static class SupplierDrivenRatioGauge extends RatioGauge {
        private final Supplier<Double> numerator;
        private final Supplier<Double> denominator;

        public SupplierDrivenRatioGauge(Supplier<Double> numerator, Supplier<Double> denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        /**
         * Ratio here is RatioGauge's nested type, not DescriptiveRatioGauge.Ratio; a null from
         * either supplier throws NullPointerException when unboxed to double.
         */
        @Override
        protected Ratio getRatio() {
            return Ratio.of(numerator.get(), denominator.get());
        }
    }

    public static class SupplierDrivenDescriptiveRatioGauge extends DescriptiveRatioGauge {
        private final Supplier<Double> numerator;
        private final Supplier<Double> denominator;

        public SupplierDrivenDescriptiveRatioGauge(Function<Locale, String> description,
                                                   Function<Locale, String> units,
                                                   Supplier<Double> numerator,
                                                   Supplier<Double> denominator) {
            super(description, units);
            this.numerator = numerator;
            this.denominator = denominator;
        }

        /**
         * Uses DescriptiveRatioGauge.Ratio, so numerator 3 and denominator 4 give 0.75 while
         * denominator 0 gives NaN.
         */
        @Override
        public Ratio getRatio() {
            return Ratio.of(numerator.get(), denominator.get());
        }
    }

    /**
     * Both variants report Double values; only the descriptive one also offers getErrorValue,
     * denominator minus numerator, for example 1.0 for 3 of 4.
     */
    public Gauge<Double> buildRatioGauge(Supplier<Double> numerator, Supplier<Double> denominator) {
        if (this.description == null && this.units == null) {
            return new SupplierDrivenRatioGauge(numerator, denominator);
        } else {
            return new SupplierDrivenDescriptiveRatioGauge(emptyStringIfNull(this.description), emptyStringIfNull(this.units), numerator, denominator);
        }
    }

    public Gauge<Double> getOrAddRatioGauge(Supplier<Double> numerator, Supplier<Double> denominator) {
        Objects.requireNonNull(this.registry, "No registry provided");
        Objects.requireNonNull(this.name, "No name provided");
        return this.registry.gauge(this.name, () -> this.buildRatioGauge(numerator, denominator));
    }

    public Timer buildTimer() {
        if (this.description == null && this.units == null) {
            return new Timer();
        } else {
            return new DescriptiveTimer(emptyStringIfNull(this.description), emptyStringIfNull(this.units));
        }
    }

    public Timer getOrAddTimer() {
        Objects.requireNonNull(this.registry, "No registry provided");
        Objects.requireNonNull(this.name, "No name provided");
        return this.registry.timer(this.name, this::buildTimer);
    }

    /**
     * Registers the delegate, wrapped if description or units were set, under this name unless a
     * timer is already there, in which case that existing timer is returned.
     */
    public Timer addDelegateTimer(Timer delegate) {
        return this.registry.timer(this.name, () -> this.buildDelegateTimer(delegate));
    }

    public Counter addDelegateCounter(Counter delegate) {
        return this.registry.counter(this.name, () -> this.buildDelegateCounter(delegate));
    }

    public Timer buildDelegateTimer(Timer delegate) {
        if (this.description == null && this.units == null) {
            return delegate;
        } else {
            return new DescriptiveDelegateTimer(delegate, emptyStringIfNull(this.description), emptyStringIfNull(this.units));
        }
    }

    public Counter buildDelegateCounter(Counter delegate) {
        if (this.description == null && this.units == null) {
            return delegate;
        } else {
            return new DescriptiveDelegateCounter(delegate, emptyStringIfNull(this.description), emptyStringIfNull(this.units));
        }
    }

    public Meter buildMeter() {
        if (this.description == null && this.units == null) {
            return new Meter();
        } else {
            return new DescriptiveMeter(emptyStringIfNull(this.description), emptyStringIfNull(this.units));
        }
    }

    public Meter getOrAddMeter() {
        Objects.requireNonNull(this.registry, "No registry provided");
        Objects.requireNonNull(this.name, "No name provided");
        return this.registry.meter(this.name, this::buildMeter);
    }

    public Meter addDelegateMeter(Meter delegate) {
        return this.registry.meter(this.name, () -> this.buildDelegateMeter(delegate));
    }

    public Meter buildDelegateMeter(Meter delegate) {
        return this.description == null && this.units == null ?
            delegate :
            new DescriptiveDelegateMeter(delegate, emptyStringIfNull(this.description), emptyStringIfNull(this.units));
    }
}
