/*
 * Publishes the gateway's codahale MetricRegistry through two READ-protected GET routes: one lists
 * every registered metric with its id, its type and, when available, its description; the other
 * returns one metric, found by id, serialized in full. Both use one static Gson that maps each
 * metric kind to its own serializer, with histograms written as their snapshot. metricType picks
 * the type handed to Gson so that every Gauge is serialized as Gauge and every other metric by its
 * runtime class.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.metrics.DescriptiveMetric;
import com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.metro.utils.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Metric Routes for Data Routes API
 */
public class MetricsRoutes {

    /**
     * Static, so all instances share one serializer, built once in the static initializer.
     */
    private static final Gson GSON;

    static {
        // Hierarchy adapters match subclasses as well; a Histogram is delegated to the Snapshot
        // serializer through the context, so it comes out in the same form as a snapshot.
        GSON = new GsonBuilder()
            .disableInnerClassSerialization()
            .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
            .registerTypeHierarchyAdapter(Counter.class, new MetricCounterSerializer())
            .registerTypeHierarchyAdapter(Meter.class, new MetricMeterSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Histogram.class, (JsonSerializer<Histogram>) (histogram, type, context) -> context.serialize(histogram.getSnapshot()))
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .create();
    }

    public MetricsRoutes() {}

    public void mount(RouteGroup routes) {
        routes.newRoute("/metrics/available")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(this::getAvailableMetrics)
            .requirePermission(PermissionType.READ)
            .mount();

        routes.newRoute("/metrics/metric/:id")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(this::getMetric)
            .requirePermission(PermissionType.READ)
            .mount();
    }


    /**
     * Each metric is fully serialized only so that the "type" property of the result can be
     * copied. If the serializer does not produce an object, the item keeps only its id, and even a
     * DescriptiveMetric then gets no description.
     */
    private JsonObject getAvailableMetrics(RequestContext request, HttpServletResponse response) {
        MetricRegistry registry = request.getGatewayContext().getMetricRegistry();
        JsonArray metrics = new JsonArray();
        JsonObject obj = new JsonObject();
        registry.getMetrics().forEach((name, m) -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", name);

            JsonElement tree = GSON.toJsonTree(m, metricType(m));
            if (tree.isJsonObject()) {
                if (m instanceof DescriptiveMetric) {
                    item.addProperty("description", ((DescriptiveMetric)m).getDescription());
                }

                item.add("type", tree.getAsJsonObject().get("type"));
            }

            metrics.add(item);
        });

        obj.add("metrics", metrics);

        return obj;
    }

    /**
     * A blank id gets a 404 and a null result. An unknown id is answered with a JSON object
     * holding an error message instead of an HTTP error.
     */
    private JsonObject getMetric(RequestContext request, HttpServletResponse response) throws IOException {
        MetricRegistry registry = request.getGatewayContext().getMetricRegistry();
        String id = request.getParameter("id");
        if (StringUtils.isBlank(id)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        Metric metric = registry.getMetrics().get(id);

        JsonObject obj = new JsonObject();
        if (metric != null) {
            obj.add("metric", GSON.toJsonTree(metric, metricType(metric)));
        } else {
            obj.addProperty("error", "Metric not found.");
        }

        return obj;
    }

    /**
     * Every Gauge is serialized with Gauge.class as its declared type, and every other metric with
     * its runtime class, which the hierarchy adapters still match.
     */
    private static Type metricType(Metric metric) {
        if (metric instanceof Gauge) {
            return Gauge.class;
        }

        return metric.getClass();
    }
}
