/*
 * Publishes the gateway's Codahale/Dropwizard MetricRegistry through two status-section routes:
 * one lists every registered metric with its id, type and optional description, and the other
 * returns a single metric, serialized in full, by id. Both go through the shared GSON, whose type
 * hierarchy adapters pick a serializer for each kind of metric. metricType chooses the type each
 * metric is serialized as.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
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
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.metrics.DescriptiveMetric;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;
import com.garvozo.metro.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletResponse;

public class MetricsRoutes {

    /**
     * Hierarchy adapters also match subclasses, so any Gauge, Counter, Meter, Timer or Snapshot
     * implementation uses the matching serializer; disableInnerClassSerialization makes Gson skip
     * non-static inner classes.
     */
    private static final Gson GSON = new GsonBuilder()
        .disableInnerClassSerialization()
        .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
        .registerTypeHierarchyAdapter(Counter.class, new MetricCounterSerializer())
        .registerTypeHierarchyAdapter(Meter.class, new MetricMeterSerializer())
        .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .create();


    public void mount(RouteGroup routes) {

        routes.newRoute("/metrics/available")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(this::getAvailableMetrics)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        routes.newRoute("/metrics/metric/:id")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(this::getMetric)
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

    }


    private JsonObject getAvailableMetrics(RequestContext request, HttpServletResponse response) {
        MetricRegistry registry = request.getGatewayContext()
            .getMetricRegistry();

        JsonArray metrics = new JsonArray();
        JsonObject obj = new JsonObject();

        // Each metric is serialized in full only so that its type property can be copied. When the
        // result isn't a JSON object, the item carries just its id, with no type or description.
        registry.getMetrics()
            .forEach((name, m) -> {

                JsonObject item = new JsonObject();
                item.addProperty("id", name);

                JsonElement tree = GSON.toJsonTree(m, metricType(m));

                if (tree.isJsonObject()) {
                    if (m instanceof DescriptiveMetric) {
                        item.addProperty("description", ((DescriptiveMetric) m).getDescription());
                    }
                    item.add("type", tree.getAsJsonObject().get("type"));
                }

                metrics.add(item);
            });

        obj.add("metrics", metrics);
        return obj;
    }


    /**
     * A blank id is answered through sendError with 404 and the method returns null. An unknown id
     * still returns a body, {"error":"Metric not found."}, without setting a status here.
     */
    private JsonObject getMetric(RequestContext request, HttpServletResponse response) throws IOException {
        MetricRegistry registry = request.getGatewayContext()
            .getMetricRegistry();

        String id = request.getParameter("id");
        if (StringUtils.isBlank(id)){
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
     * Gauges are serialized under the Gauge interface rather than their runtime class, which for a
     * lambda or anonymous gauge is a generated type. Every other metric uses its concrete class; a
     * Counter subclass, for example, still reaches the Counter adapter through the hierarchy
     * match.
     */
    private static Type metricType(Metric metric) {
        if (metric instanceof Gauge) {
            return Gauge.class;
        } else {
            return metric.getClass();
        }
    }
}
