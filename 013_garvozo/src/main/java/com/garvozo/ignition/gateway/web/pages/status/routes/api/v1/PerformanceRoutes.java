/*
 * Serves gateway performance data as JSON over five read-only, uncached routes, which mount
 * registers on a RouteGroup and documents for OpenAPI under one tag. Current values for CPU, heap,
 * thread counts and clock drift come from named gauges in the gateway's MetricRegistry through
 * getGaugeValueOrThrow, which turns a missing or non-numeric gauge into an IOException. Chart
 * history comes from the MetricHistoryManager. CPU points go through the shared gson instance.
 * Heap and non-heap lists are first cut to equal length, then merged index by index by
 * memoryDataPointsToJson and syncTimestamps. Clock drift events come from the logging manager,
 * limited to the last 24 hours.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.metrics.Datapoint;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.serializers.DatapointSerializer;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * REST API for gateway performance
 */
public class PerformanceRoutes {

    /**
     * Caps how many clock drift log events getSPDriftEvents asks for; the query is also limited to
     * the last 24 hours.
     */
    private static final int MAX_CLOCK_DRIFT_EVENTS = 10;

    /**
     * Prefix for the CPU history key: processHistoryJson appends "Datapoints", giving
     * "cpuChartDatapoints", the property named in the charts route schema.
     */
    private static final String CPU_CHART = "cpuChart";
    private static final String MEMORY_CHART = "memoryChart";
    private static final String HEAP_MEMORY_CHART = "heapMemory";
    private static final String NON_HEAP_MEMORY_CHART = "nonHeapMemory";

    /**
     * OpenAPI tag shared by every route that mount registers, so they are grouped together in the
     * generated API description.
     */
    public static final String API_GROUP = "system-performance";

    /**
     * Shared serializer: the type hierarchy adapters also cover subclasses of the registered
     * types, so getSPChartData can turn a List of Datapoint into JSON with a single toJsonTree
     * call.
     */
    Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
        .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .registerTypeHierarchyAdapter(Datapoint.class, new DatapointSerializer())
        .create();


    /**
     * Registers all five routes; each one requires READ permission and is marked nocache, so
     * clients always get live gauge values or freshly queried history instead of a cached body.
     */
    public void mount(RouteGroup routes) {
        // Current-gauges route; the handler writes the keys cpu, heapMemory and maxMemory.
        routes.newRoute("/systemPerformance/currentGauges")
            .handler(this::getSPCurrentGauges)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                    .summary("Current Performance Data")
                    .description("Returns an object containing the current gateway CPU and memory usage.")
                .response(HttpServletResponse.SC_OK, "Data retrieved successfully.", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.OBJECT)
                        .property("cpu", JsonType.NUMBER)
                        .property("heapMemory", JsonType.NUMBER)
                        .property("nonHeapMemory", JsonType.NUMBER)
                .build())
                )
            .nocache()
            .mount();

        // Charts route; the response holds CPU history under cpuChartDatapoints and both memory
        // series nested under memoryChartDatapoints.
        routes.newRoute("/systemPerformance/charts")
            .handler(this::getSPChartData)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Historic Performance Data")
                .description("Returns a list of historical gateway CPU and memory usage.")
                .response(HttpServletResponse.SC_OK, "Data retrieved successfully.", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.OBJECT)
                        .property("cpuChartDatapoints", getDataPointSchema())
                        .property("memoryChartDatapoints", (Consumer<SchemaUtil.Builder>) sub -> sub
                            .property("heapMemoryDatapoints", getDataPointSchema())
                            .property("nonHeapMemoryDatapoints", getDataPointSchema()))
                .build())
            )
            .nocache()
            .mount();

        // Thread-count route; each count is read from its own gauge, so one missing gauge fails
        // the whole request.
        routes.newRoute("/systemPerformance/threads")
            .handler(this::getSPThreadCounts)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Thread Execution Data")
                .description("Return the current number of various types of threads running on the gateway.")
                .response(HttpServletResponse.SC_OK, "Data retrieved successfully.", "application/json",
                    SchemaUtil.builder()
                    .type(JsonType.OBJECT)
                    .property("running", JsonType.INTEGER)
                    .property("waiting", JsonType.INTEGER)
                    .property("timedWaiting", JsonType.INTEGER)
                    .property("blocked", JsonType.INTEGER)
                    .build()
                ))
            .nocache()
            .mount();

        // Clock-drift route; it reports one value, the drift gauge.
        routes.newRoute("/systemPerformance/driftGauge")
            .handler(this::getSPDriftGauge)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Current System Clock Drift")
                .description("Returns the current drift of the system clock.")
                .response(HttpServletResponse.SC_OK, "Data retrieved successfully.", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.OBJECT)
                        .property("clockDrift", JsonType.NUMBER)
                        .build()
                ))
            .nocache()
            .mount();

        // Drift-events route; the handler returns a JsonObject instead of a String like the other
        // handlers.
        routes.newRoute("/systemPerformance/driftEvents")
            .handler(this::getSPDriftEvents)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("System Clock Drift Events")
                .description("Returns a list of historical system clock drift events.")
                .response(HttpServletResponse.SC_OK, "Data retrieved successfully.", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.OBJECT)
                        .property("clockDriftEvents", (Consumer<SchemaUtil.Builder>) sub -> sub
                            .type(JsonType.ARRAY)
                            .items((Consumer<SchemaUtil.Builder>) items -> items
                                .type(JsonType.OBJECT)
                                .property("description", JsonType.STRING)
                                .property("status", JsonType.STRING)
                                .property("timestamp", JsonType.INTEGER)
                            )
                        )
                        .build()
                ))
            .nocache()
            .mount();
    }

    /**
     * Returns a fresh schema callback describing an array of {histId, timestamp, value} objects,
     * the same three fields memoryDataPointsToJson writes for each memory point; both memory
     * series and the CPU series reuse it.
     */
    private static Consumer<SchemaUtil.Builder> getDataPointSchema() {
        return sub -> sub
            .type(JsonType.ARRAY)
            .items((Consumer<SchemaUtil.Builder>) item -> item
                .property("histId", JsonType.INTEGER)
                .property("timestamp", JsonType.INTEGER)
                .property("value", JsonType.NUMBER)
            );
    }

    /**
     * Reads three gauges in turn; if any is missing or non-numeric, getGaugeValueOrThrow throws
     * IOException before anything is serialized, so no partial object is returned.
     */
    private String getSPCurrentGauges(RequestContext request, HttpServletResponse response) throws IOException {
        MetricRegistry registry = request.getGatewayContext().getMetricRegistry();
        JsonObject json = new JsonObject();
        json.addProperty("cpu", PerformanceRoutes.getGaugeValueOrThrow(registry, "ignition.performance.cpu"));
        json.addProperty("heapMemory", PerformanceRoutes.getGaugeValueOrThrow(registry, "ignition.performance.heap-used"));
        json.addProperty("maxMemory", PerformanceRoutes.getGaugeValueOrThrow(registry, "ignition.performance.heap-max"));
        return gson.toJson(json);
    }

    /**
     * Runs three separate history queries, CPU, then heap, then non-heap, each wrapping a
     * SQLException in an IOException whose text names the metric.
     */
    private String getSPChartData(RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        MetricHistoryManager historyManager = context.getMetricHistoryManager();
        List<Datapoint> datapoints;
        JsonObject json = new JsonObject();

        // First, get the CPU history.
        try {
            datapoints = historyManager.historyAll("ignition.performance.cpu");
        } catch (SQLException e) {
            throw new IOException("Could not retrieve metric history for CPU: " + e.getMessage());
        }

        // A null CPU list leaves the cpuChartDatapoints key out entirely rather than writing an
        // empty array.
        processHistoryJson(CPU_CHART, datapoints, json);

        // Since we need both heap and non-heap memory for the memory chart,
        // we need to get heap first and then get non-heap history.

        List<Datapoint> heapDatapoints;
        List<Datapoint> nonheapDatapoints;

        // heap memory
        try {
            heapDatapoints = historyManager.historyAll("ignition.performance.heap-used");
        } catch (SQLException e) {
            throw new IOException("Could not retrieve metric history for heap memory: " + e.getMessage());
        }

        // non-heap memory
        try {
            nonheapDatapoints = historyManager.historyAll("ignition.performance.non-heap");
        } catch (SQLException e) {
            throw new IOException("Could not retrieve metric history for non heap memory: " + e.getMessage());
        }

        // Ensure that both heap and nonheap lists have the same size. If
        // heap history has more entries it means that nonheap
        // has not started seeing data yet. In such case just pick the last N
        // entries from heap list. Same thing happens vice-versa.

        if(heapDatapoints != null && nonheapDatapoints != null &&
                heapDatapoints.size() != nonheapDatapoints.size()) {
            // Worked example: heap has 5 points and non-heap 3. The loop starts at 5 - 3 = 2 and
            // keeps heap indices 2, 3 and 4, the three newest points if the lists are oldest
            // first. Both lists then have size 3.
            int heapSize = heapDatapoints.size();
            int nonheapSize = nonheapDatapoints.size();

            // Equal sizes never reach here, so the else branch only handles a longer non-heap
            // list.
            if (heapSize > nonheapSize) {
                List<Datapoint> matchedHeap = new ArrayList<>(heapSize);

                for (int startIdx = heapSize - nonheapSize; startIdx < heapSize; startIdx++) {
                    matchedHeap.add(heapDatapoints.get(startIdx));
                }

                heapDatapoints = matchedHeap;
            } else {
                List<Datapoint> matchedNonHeap = new ArrayList<>(nonheapSize);

                for (int startIdx = nonheapSize - heapSize; startIdx < nonheapSize; startIdx++) {
                    matchedNonHeap.add(nonheapDatapoints.get(startIdx));
                }

                nonheapDatapoints = matchedNonHeap;
            }
        }

        // After the trimming above, both lists have equal length whenever neither is null, which
        // memoryDataPointsToJson needs because it indexes non-heap by heap's size.
        json.add("memoryChartDatapoints", memoryDataPointsToJson(heapDatapoints, nonheapDatapoints));
        return gson.toJson(json);
    }

    /**
     * Narrows getGauges with a filter on the exact name and then looks that name up in the result.
     * A gauge that is absent, or whose value is not a Number, throws IOException "Gauge '<name>'
     * not found". A null name fails first with NullPointerException from checkNotNull.
     */
    private static Number getGaugeValueOrThrow(MetricRegistry registry, String name) throws IOException {
        Preconditions.checkNotNull(name);
        return Optional.ofNullable(registry.getGauges((n, m) -> name.equals(n)).get(name))
            .filter(g -> g.getValue() instanceof Number)
            .map(g -> (Number) g.getValue())
            .orElseThrow(() -> new IOException(String.format("Gauge '%s' not found", name)));
    }

    /**
     * The four keys are written in a fixed order, running, waiting, timedWaiting and blocked, each
     * taken from its own gauge under the ignition.performance.threads prefix.
     */
    private String getSPThreadCounts(RequestContext request, HttpServletResponse response) throws IOException {
        MetricRegistry registry = request.getGatewayContext().getMetricRegistry();
        JsonObject json = new JsonObject();
        json.addProperty("running", PerformanceRoutes.getGaugeValueOrThrow(registry, "ignition.performance.threads.running"));
        json.addProperty("waiting", PerformanceRoutes.getGaugeValueOrThrow(registry, "ignition.performance.threads.waiting"));
        json.addProperty("timedWaiting", PerformanceRoutes.getGaugeValueOrThrow(registry, "ignition.performance.threads.timed-waiting"));
        json.addProperty("blocked", PerformanceRoutes.getGaugeValueOrThrow(registry, "ignition.performance.threads.blocked"));
        return gson.toJson(json);
    }

    /**
     * The gauge name here does not use the ignition.performance prefix the other handlers use, so
     * it must match the registry entry exactly.
     */
    private String getSPDriftGauge(RequestContext request, HttpServletResponse response) throws IOException {
        MetricRegistry registry = request.getGatewayContext().getMetricRegistry();
        JsonObject json = new JsonObject();
        json.addProperty("clockDrift", PerformanceRoutes.getGaugeValueOrThrow(registry,
            "ClockDriftDetector.driftGauge"));
        return gson.toJson(json);
    }

    private JsonObject getSPDriftEvents(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        // The filter keeps only events from the clockDrift system, newer than now minus 24 hours
        // in epoch milliseconds, and at most MAX_CLOCK_DRIFT_EVENTS of them.
        LogQueryConfig filter = LogQueryConfig.newBuilder()
            .eventsForSystems("clockDrift")
            .newerThan(Instant.now().minus(24, ChronoUnit.HOURS).toEpochMilli())
            .limitTo(MAX_CLOCK_DRIFT_EVENTS)
            .build();

        List<LogEvent> events = context.getLoggingManager().queryLogEvents(filter).getEvents();
        JsonArray entries;
        if (events == null) {
            // Something went wrong with the query, so this should be an empty array.
            entries = new JsonArray();
        } else {
            // Conversion of the events into JSON is delegated to LoggingRoutes, so these entries
            // use that class's format.
            entries = LoggingRoutes.markedLogEventsToGson(events);
        }
        JsonObject json = new JsonObject();
        json.add("clockDriftEvents", entries);
        return json;
    }

    /**
     * Helper method to add results from datapoints into destination. This method
     * will not add anything to destination if datapoints is null. The resulting
     * addition to destination will be named after the given chart, which can be any
     * string, plus "Datapoints."
     * @param chart         Name of chart datapoints is generated for
     * @param datapoints        List of datapoints from DB that need to be turned
     *                      into JSON
     * @param destination         JSON object to add processed history to
     */
    private void processHistoryJson( String chart,
                                     List<Datapoint> datapoints,
                                     JsonObject destination) {

        if (datapoints != null) {
            // Example: chart "cpuChart" with three datapoints adds "cpuChartDatapoints" as a
            // three-element array built by the DatapointSerializer registered on gson.
            destination.add(chart + "Datapoints", gson.toJsonTree(datapoints));
        }
    }

    /**
     * Method performs processing on both heap and non-heap list and returns
     * a JSONObject with the processed and converted data points.
     * @param heap List of datapoints for heap memory
     * @param nonHeap    List of corresponding datapoints for nonHeap memory
     * @return  JSONObject containing separate entries for heap/nonheap data
     *          points to be used in charts
     */
    public JsonObject memoryDataPointsToJson(List<Datapoint> heap, List<Datapoint> nonHeap) {

        // If either list is null, an empty object is returned, so the memoryChartDatapoints key is
        // still present but has no series inside.
        JsonObject json = new JsonObject();

        // heap or nonheap might be null if metrics data is not yet populated
        // in which case we just don't return anything.

        if(heap != null && nonHeap != null) {
            JsonArray heapMemoryDataPoints = new JsonArray();
            JsonArray nonHeapMemoryDataPoints = new JsonArray();

            // The loop runs to heap.size() and reads nonHeap at the same index, so nonHeap must
            // have at least as many elements; getSPChartData makes the sizes equal first.
            for (int i = 0; i < heap.size(); i++) {
                JsonObject heapObject = new JsonObject();
                JsonObject nonHeapObject = new JsonObject();

                // Both points at index i get one shared timestamp, so each heap entry and its
                // paired non-heap entry carry identical times in the two arrays.
                long timestamp = syncTimestamps(heap.get(i).getTimestamp().getTime(),
                    nonHeap.get(i).getTimestamp().getTime());

                heapObject.addProperty("histId", heap.get(i).getHistId());
                heapObject.addProperty("timestamp", timestamp);
                heapObject.addProperty("value", heap.get(i).getValue());

                nonHeapObject.addProperty("histId", nonHeap.get(i).getHistId());
                nonHeapObject.addProperty("timestamp", timestamp);
                nonHeapObject.addProperty("value", nonHeap.get(i).getValue());

                heapMemoryDataPoints.add(heapObject);
                nonHeapMemoryDataPoints.add(nonHeapObject);
            }

            json.add("heapMemoryDatapoints", heapMemoryDataPoints);
            json.add("nonHeapMemoryDatapoints", nonHeapMemoryDataPoints);
        }

        return json;
    }

    /**
     * Returns the common value when the two times match. Otherwise it returns their mean, computed
     * as a double and truncated when cast to long. For example, 1000 and 1003 average to 1001.5,
     * which becomes 1001.
     */
    private long syncTimestamps(long heapTimestamp, long nonHeapTimestamp) {
        if (heapTimestamp == nonHeapTimestamp) {
            return heapTimestamp;
        }

        OptionalDouble optAverageTimestamp =
            Stream.of(heapTimestamp, nonHeapTimestamp)
                .mapToLong(Long::longValue)
                .average();

        // The stream always holds exactly two values, so the average is present.
        return optAverageTimestamp.isPresent() ?
            (long) optAverageTimestamp.getAsDouble() : heapTimestamp;
    }
}
