/*
 * Serves gateway performance data as JSON to status pages. Current CPU and memory readings,
 * thread-state counts and clock drift are read live from the metric registry. Stored history for
 * the CPU and memory charts comes from the metric history manager, and recent clock-drift events
 * come from the logging manager. mount binds each handler to a route under /systemPerformance that
 * requires status or config section access, and every handler marks its response no-cache. The
 * shared Gson instance turns exceptions, timers, snapshots and history datapoints into JSON
 * through the registered serializers, and processHistoryJson uses it to attach each history list
 * under a chart-specific key.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.metrics.Datapoint;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.status.serializers.DatapointSerializer;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceRoutes {
    /**
     * Upper bound on the clock-drift log events that getSPDriftEvents returns; that query also
     * only looks back 24 hours.
     */
    private static final int MAX_CLOCK_DRIFT_EVENTS = 10;
    private static final String CPU_CHART = "cpuChart";
    private static final String MEMORY_CHART = "memoryChart";
    private static final String HEAP_MEMORY_CHART = "heapMemory";
    private static final String NON_HEAP_MEMORY_CHART = "nonHeapMemory";

    /**
     * Shared by all handlers. Registering type-hierarchy adapters means subclasses of Throwable,
     * Timer, Snapshot and Datapoint also use these serializers, which is how processHistoryJson
     * renders datapoint lists.
     */
    Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .registerTypeHierarchyAdapter(Datapoint.class, new DatapointSerializer())
            .create();

    PerformanceRoutes() {}

    /**
     * Registers the five read-only endpoints. Each declares a JSON content type and is open to
     * users who can access either the status section or the config section.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/systemPerformance/currentGauges").handler(this::getSPCurrentGauges)
                .type("application/json")
                .restrict(RouteAccessControl.requireAny(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION)).mount();
        routes.newRoute("/systemPerformance/charts").handler(this::getSPChartData)
                .type("application/json")
                .restrict(RouteAccessControl.requireAny(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION)).mount();
        routes.newRoute("/systemPerformance/threads").handler(this::getSPThreadCounts)
                .type("application/json")
                .restrict(RouteAccessControl.requireAny(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION)).mount();
        routes.newRoute("/systemPerformance/driftGauge").handler(this::getSPDriftGauge)
                .type("application/json")
                .restrict(RouteAccessControl.requireAny(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION)).mount();
        routes.newRoute("/systemPerformance/driftEvents").handler(this::getSPDriftEvents)
                .type("application/json")
                .restrict(RouteAccessControl.requireAny(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION)).mount();
    }

    /**
     * Filters the registry down to the three PerformanceMonitor gauges it reads, then copies their
     * values into the cpu, heapMemory and maxMemory properties.
     */
    private String getSPCurrentGauges(RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        JsonObject json = new JsonObject();
        MetricRegistry registry = context.getMetricRegistry();
        Map<String, Gauge> gauges = registry.getGauges((name, metric) -> {
            return "PerformanceMonitor.heapMemoryGauge".equals(name)
                    || "PerformanceMonitor.maxMemoryGauge".equals(name)
                    || "PerformanceMonitor.cpuGauge".equals(name);
        });

        Gauge<Double> cpu = gauges.get("PerformanceMonitor.cpuGauge");
        json.addProperty("cpu", cpu.getValue());

        Gauge<Double> heapMemory = gauges.get("PerformanceMonitor.heapMemoryGauge");
        json.addProperty("heapMemory", heapMemory.getValue());

        Gauge<Double> max = gauges.get("PerformanceMonitor.maxMemoryGauge");
        json.addProperty("maxMemory", max.getValue());

        response.addHeader("Cache-Control", "no-cache");
        return gson.toJson(json);
    }

    /**
     * Builds the chart payload. CPU history sits at the top level as cpuChartDatapoints, while
     * heap and non-heap history are nested under memoryChartDatapoints as heapMemoryDatapoints and
     * nonHeapMemoryDatapoints. Any SQLException from the history store is rethrown as an
     * IOException carrying its message.
     */
    private String getSPChartData(RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        MetricHistoryManager hm = context.getMetricHistoryManager();
        JsonObject json = new JsonObject();

        List<Datapoint> datapoints = null;
        try {
            datapoints = hm.historyAll("PerformanceMonitor.cpuGauge");
        } catch (SQLException e) {
            throw new IOException("Could not retrieve metric history for CPU: " + e.getMessage());
        }
        processHistoryJson(CPU_CHART, datapoints, json);

        List<Datapoint> heapDatapoints = null, nonheapDatapoints;
        try {
            heapDatapoints = hm.historyAll("PerformanceMonitor.heapMemoryGauge");
        } catch (SQLException e) {
            throw new IOException("Could not retrieve metric history for heap memory: " + e.getMessage());
        }

        try {
            nonheapDatapoints = hm.historyAll("PerformanceMonitor.nonHeapMemoryGauge");
        } catch (SQLException e) {
            throw new IOException("Could not retrieve metric history for non heap memory: " + e.getMessage());
        }

        // The two memory series are trimmed to equal length by dropping entries from the start of
        // the longer list, keeping its last N entries, where N is the shorter size. Example: 100
        // heap and 97 non-heap points give startIdx 3, so heap indexes 3 to 99 are kept, 97
        // entries. A null list skips this step and is later left out of the output.
        if (heapDatapoints != null && nonheapDatapoints != null) {
            if (heapDatapoints.size() != nonheapDatapoints.size()) {
                int heapSize = heapDatapoints.size();
                int nonheapSize = nonheapDatapoints.size();
                if (heapSize > nonheapSize) {
                    // Create a copy and offset it.
                    List<Datapoint> matchedHeap = new ArrayList<>(heapSize);

                    //Find the start index we'll use.
                    int startIdx = heapSize - nonheapSize;
                    for (int i = startIdx; i < heapSize; i++) {
                        matchedHeap.add(heapDatapoints.get(i));
                    }

                    // Override what needs overriding
                    heapDatapoints = matchedHeap;
                } else {
                    // Same as before, only we're copying non-heap.
                    List<Datapoint> matchedNonHeap = new ArrayList<>(nonheapSize);

                    // Mirrors the heap branch: with 50 heap and 60 non-heap points, startIdx is 10
                    // and non-heap indexes 10 to 59 are kept.
                    int startIdx = nonheapSize - heapSize;
                    for (int i = startIdx; i < nonheapSize; i++) {
                        matchedNonHeap.add(nonheapDatapoints.get(i));
                    }

                    nonheapDatapoints = matchedNonHeap;
                }
            }
        }

        JsonObject memoryItems = new JsonObject();
        processHistoryJson(HEAP_MEMORY_CHART, heapDatapoints, memoryItems);
        processHistoryJson(NON_HEAP_MEMORY_CHART, nonheapDatapoints, memoryItems);

        json.add("memoryChartDatapoints", memoryItems);

        response.addHeader("Cache-Control", "no-cache");
        return gson.toJson(json);
    }

    /**
     * Reads the running, waiting, timed-waiting and blocked thread gauges from the
     * PerformanceMonitor group. It returns them under display-style keys such as "Timed Waiting".
     */
    private String getSPThreadCounts(RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        MetricRegistry registry = context.getMetricRegistry();
        Map<String, Gauge> gauges = registry.getGauges(new MetricFilter() {
            @Override
            public boolean matches(String name, Metric metric) {
                return name.startsWith("PerformanceMonitor.");
            }
        });
        Gauge<Double> running = gauges.get("PerformanceMonitor.runningThreadsGauge");
        Gauge<Double> waiting = gauges.get("PerformanceMonitor.waitingThreadsGauge");
        Gauge<Double> timedWaiting = gauges.get("PerformanceMonitor.timedWaitingThreadsGauge");
        Gauge<Double> blocked = gauges.get("PerformanceMonitor.blockedThreadsGauge");

        JsonObject json = new JsonObject();
        json.addProperty("Running", running.getValue());
        json.addProperty("Waiting", waiting.getValue());
        json.addProperty("Timed Waiting", timedWaiting.getValue());
        json.addProperty("Blocked", blocked.getValue());

        response.addHeader("Cache-Control", "no-cache");
        return gson.toJson(json);
    }

    /**
     * Returns the current clock drift reading. Unlike the other gauge handlers, it checks that the
     * gauge is registered and reports a missing gauge as an IOException.
     */
    private String getSPDriftGauge(RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        MetricFilter filter = (name, metric) -> "ClockDriftDetector.driftGauge".equals(name);

        Map<String, Gauge> gauges = context.getMetricRegistry().getGauges(filter);
        if (!gauges.containsKey("ClockDriftDetector.driftGauge")) {
            throw new IOException(String.format("%s was not a registered gauge",
                    "ClockDriftDetector.driftGauge"));
        }

        JsonObject json = new JsonObject();
        Double value = (Double)gauges.get("ClockDriftDetector.driftGauge").getValue();
        json.addProperty("clockDrift", value);
        response.addHeader("Cache-Control", "no-cache");
        return gson.toJson(json);
    }

    /**
     * Asks the logging manager for at most MAX_CLOCK_DRIFT_EVENTS events from the clockDrift
     * system logged within the 24 hours before the request. A null event list becomes an empty
     * array, so clockDriftEvents is always present in the result.
     */
    private JSONObject getSPDriftEvents(RequestContext request, HttpServletResponse response) throws JSONException, IOException {
        GatewayContext context = request.getGatewayContext();
        LogQueryConfig filter = LogQueryConfig.newBuilder()
                .eventsForSystems(new String[]{"clockDrift"})
                .newerThan(Instant.now().minus(24, ChronoUnit.HOURS).toEpochMilli())
                .limitTo(MAX_CLOCK_DRIFT_EVENTS)
                .build();

        List<LogEvent> events = context.getLoggingManager().queryLogEvents(filter).getEvents();
        JSONArray entries;
        if (events == null) {
            entries = new JSONArray();
        } else {
            entries = LoggingRoutes.markedLogEventsToJson(events);
        }

        JSONObject json = new JSONObject();
        json.put("clockDriftEvents", entries);
        response.addHeader("Cache-Control", "no-cache");
        return json;
    }

    /**
     * Adds the list under the chart name plus "Datapoints", so cpuChart becomes
     * cpuChartDatapoints. A null list adds nothing, so the key is missing from the output rather
     * than set to null.
     */
    private void processHistoryJson(String chart, List<Datapoint> datapoints, JsonObject destination) {
        if (datapoints != null) {
            destination.add(chart + "Datapoints", gson.toJsonTree(datapoints));
        }
    }
}
