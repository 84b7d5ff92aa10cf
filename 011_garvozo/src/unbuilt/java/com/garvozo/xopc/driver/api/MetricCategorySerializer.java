/*
 * Converts a MetricCategory into an object with category and metrics keys. Each pair from
 * getMetrics becomes one array element holding its name, a type label, and the metric body, in
 * iteration order. The body comes from the Gson context, and the label comes from getMetricType.
 */
package com.garvozo.xopc.driver.api;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.apache.commons.lang3.tuple.Pair;

public class MetricCategorySerializer implements JsonSerializer<MetricCategory> {

    @Override
    public JsonElement serialize(
        MetricCategory src,
        Type typeOfSrc,
        JsonSerializationContext context
    ) {
        JsonObject object = new JsonObject();

        object.addProperty(
            "category",
            src.getCategoryName()
        );

        JsonArray array = new JsonArray();
        for (
            Pair<String, Metric> pair : src.getMetrics()
        ) {
            String name = pair.getLeft();
            Metric metric = pair.getRight();

            JsonObject metricObject = new JsonObject();
            metricObject.addProperty(
                "name",
                name
            );
            metricObject.addProperty(
                "type",
                getMetricType(metric)
            );
            // The metric body comes from whatever serializer the context has registered for the
            // runtime metric type.
            metricObject.add(
                "metric",
                context.serialize(metric)
            );
            array.add(metricObject);
        }
        object.add(
            "metrics",
            array
        );

        return object;
    }

    /**
     * Gauge and Timer are checked first and give fixed lowercase labels.
     */
    private static String getMetricType(Metric metric) {
        if (metric instanceof Gauge)
            return "gauge";
        if (metric instanceof Timer)
            return "timer";

        // getInterfaces lists only the interfaces declared directly on the runtime class, not
        // those inherited from superclasses. The first one assignable to Metric supplies its
        // simple name, which may be Metric itself.
        for (
            Class<?> clazz : metric.getClass()
                .getInterfaces()
        ) {
            if (Metric.class.isAssignableFrom(clazz)) {
                return clazz.getSimpleName();
            }
        }

        // Used when no directly declared interface extends Metric, for example a subclass that
        // declares no interfaces of its own.
        return metric.getClass()
            .getSimpleName();
    }
}
