/*
 * Fluent builder that creates codahale metrics and can register them by name. The setters record a
 * registry, a name, and the description and units as locale functions. Each build method returns a
 * plain library metric when neither text was set, and the matching Descriptive type otherwise. The
 * getOrAdd methods need the registry and name set first. They then let the registry return the
 * metric already held under that name, or register a newly built one.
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

    public static MetricBuilder newBuilder() {
        return new MetricBuilder();
    }

    private MetricRegistry registry;
    private String name;

    public MetricBuilder registry(MetricRegistry registry) {
        this.registry = registry;
        return this;
    }

    public MetricBuilder name(String name) {
        this.name = name;
        return this;
    }

    public MetricBuilder name(String category, String... names) {
        // MetricRegistry.name joins the parts with dots, so ("db", "queries", "count") gives
        // db.queries.count.
        this.name = MetricRegistry.name(category, names);
        return this;
    }

    /**
     * description and descriptionKey share this field, so whichever is called last wins. null
     * means no description was given.
     */
    private Function<Locale, String> description = null;

    public MetricBuilder description(String description) {
        this.description = (locale) -> description;
        return this;
    }

    public MetricBuilder descriptionKey(String key) {
        // The key is resolved through BundleUtil on every request, in whatever locale is then
        // asked for.
        this.description = (locale) -> BundleUtil.i18n(locale, key);
        return this;
    }

    private Function<Locale, String> units = null;

    public MetricBuilder units(String units) {
        this.units = (locale) -> units;
        return this;
    }

    public MetricBuilder unitsKey(String key) {
        this.units = (locale) -> BundleUtil.i18n(locale, key);
        return this;
    }

    /**
     * Fills in the missing half when only one text was set. With only units("ms"), the description
     * returns an empty string for every locale.
     */
    private Function<Locale, String> emptyStringIfNull(Function<Locale, String> function) {
        return function == null ? l -> "" : function;
    }

    // gauges

    public <T> Gauge<T> buildGauge(Gauge<T> gauge) {
        if (description == null && units == null) {
            return gauge;
        }
        else {
            return new DescriptiveGauge<>(gauge, emptyStringIfNull(description), emptyStringIfNull(units));
        }
    }

    public <T> Gauge<T> getOrAddGauge(Gauge<T> gauge) {
        // A missing registry or name raises a NullPointerException with this message before
        // anything is built.
        Objects.requireNonNull(registry, "No registry provided");
        Objects.requireNonNull(name, "No name provided");

        // The builder's state is read inside the supplier, so it only takes effect when nothing is
        // yet registered under the name.
        return registry.gauge(name, () -> buildGauge(gauge));
    }

    // counters

    public Counter buildCounter() {
        if (description == null && units == null) {
            return new Counter();
        }
        else {
            return new DescriptiveCounter(emptyStringIfNull(description), emptyStringIfNull(units));
        }
    }

    public Counter getOrAddCounter() {
        Objects.requireNonNull(registry, "No registry provided");
        Objects.requireNonNull(name, "No name provided");

        // If a metric of another type is already registered under the name, the registry throws
        // instead of replacing it.
        return registry.counter(name, this::buildCounter);
    }

    // histograms

    public Histogram buildHistogram() {
        // Both branches use an exponentially decaying reservoir; DescriptiveHistogram gets one
        // through its default constructor.
        if (description == null && units == null) {
            return new Histogram(new ExponentiallyDecayingReservoir());
        }
        else {
            return new DescriptiveHistogram(emptyStringIfNull(description), emptyStringIfNull(units));
        }
    }

    public Histogram getOrAddHistogram() {
        Objects.requireNonNull(registry, "No registry provided");
        Objects.requireNonNull(name, "No name provided");

        return registry.histogram(name, this::buildHistogram);
    }

    // ratio gauges

    public Gauge<Double> buildRatioGauge(Supplier<Double> numerator, Supplier<Double> denominator) {
        if (description == null && units == null) {
            // Ratio here is the library's RatioGauge.Ratio. Like DescriptiveRatioGauge.Ratio in
            // the other branch, it turns a zero, NaN or infinite denominator into NaN.
            return new RatioGauge() {
                @Override
                protected Ratio getRatio() {
                    // Both suppliers are called on every read, so the ratio stays live. A null
                    // from either one fails when it is unboxed to double.
                    return Ratio.of(numerator.get(), denominator.get());
                }
            };
        }
        else {
            return new DescriptiveRatioGauge(emptyStringIfNull(description), emptyStringIfNull(units)) {
                @Override
                public Ratio getRatio() {
                    return Ratio.of(numerator.get(), denominator.get());
                }
            };
        }
    }

    public Gauge<Double> getOrAddRatioGauge(Supplier<Double> numerator, Supplier<Double> denominator) {
        Objects.requireNonNull(registry, "No registry provided");
        Objects.requireNonNull(name, "No name provided");

        return registry.gauge(name, () -> buildRatioGauge(numerator, denominator));
    }

    // timers

    public Timer buildTimer() {
        if (description == null && units == null) {
            return new Timer();
        }
        else {
            return new DescriptiveTimer(emptyStringIfNull(description), emptyStringIfNull(units));
        }
    }

    public Timer getOrAddTimer() {
        Objects.requireNonNull(registry, "No registry provided");
        Objects.requireNonNull(name, "No name provided");

        return registry.timer(name, this::buildTimer);
    }

    // meters

    public Meter buildMeter() {
        if (description == null && units == null) {
            return new Meter();
        }
        else {
            return new DescriptiveMeter(emptyStringIfNull(description), emptyStringIfNull(units));
        }
    }

    public Meter getOrAddMeter() {
        Objects.requireNonNull(registry, "No registry provided");
        Objects.requireNonNull(name, "No name provided");

        return registry.meter(name, this::buildMeter);
    }
}
