/*
 * Exposes JVM thread diagnostics and diagnostics-bundle control as HTTP routes on a supplied route
 * group. The thread routes take a full ThreadMXBean dump and match each ThreadInfo to its live
 * Thread by id, which supplies the daemon flag and the TPC scope and system. Each thread becomes a
 * ThreadDetail record, and the summary route folds those records into per-scope thread counts and
 * per-system CPU totals. A custom Gson serializer writes the summary. The bundle routes ask the
 * gateway's DiagnosticsManager for the bundle state, start a generation, or stream the finished
 * zip file back to the caller.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ThreadDumpUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteMounterContext;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.model.DiagnosticsManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-request state; the only instance field is the gson that the summary and deadlock
 * routes use as their renderer, so it is shared by every request.
 */
public class DiagnosticsRoutes {

    /**
     * Used as the OpenAPI tag on every route mounted below, so all of them are grouped together in
     * the generated API description.
     */
    public static final String API_GROUP = "thread-diagnostics";

    // Sorts threads by name, case insensitive.
    private static final Comparator<ThreadInfo> THREAD_COMPARATOR = Comparator.comparing(ThreadInfo::getThreadName,
        String.CASE_INSENSITIVE_ORDER);

    // Thread names without a TPC system, mapped to the system they belong to.
    private static final Map<String, String> UNCLASSIFIED_THREADS_SYSTEMS = Map.of(
        "certificate-store-watcher", "OPC",
        "FileSystemWatchService", "Filesystem",
        "FileSystemWatcher", "Filesystem"
    );

    private static final LoggerEx log = LoggerEx.newBuilder().build("gateway.DiagnosticsRoutes");

    /**
     * Only ThreadSummary gets a custom adapter here; the other objects this gson writes (thread
     * detail items and Deadlocks) go through its default handling.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(ThreadSummary.class, new ThreadSummarySerializer())
        .create();

    /**
     * Registers seven routes: four thread routes and three bundle routes. The three thread-dump
     * routes each attach a CSRF web-session control, an API token control and a security-zone
     * control, all at read level, plus a five-second cache setting. The deadlock route uses
     * requirePermission with a sixty-second cache. The bundle routes are marked nocache because
     * their answer changes as a bundle is generated.
     */
    public void mount(RouteGroup routes) {
        // Thread Dump Info
        routes.newRoute("/diagnostics/threads/threaddump")
            .itemListHandler((req, res) -> getThreadDump())
            .itemSerializer(gson)
            .searchFields("threadId", "name", "shortName", "tpcSystem", "tpcScope", "threadState", "cpu", "daemon",
                "stacktrace")
            .itemSchema(SchemaUtil.fromType(ThreadDetail.class))
            .accessControl(new WebUiSession.CsrfWebUiSessionAccessControl(PermissionType.READ) {
                @Override
                public void validate(RouteMounterContext routeMounterContext) {
                    // Don't apply any validation specific to CsrfWebUiSessionAccessControl
                }
            })
            .accessControl(ApiTokenManager.TOKEN_READ)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_READ)
            .cache(5, TimeUnit.SECONDS)
            .openApi(api -> {
                // The search fields listed above use the ThreadDetail component names, so renaming
                // a record component needs the matching change there.
                api.tag(API_GROUP)
                    .summary("Thread Dump")
                    .description("An object containing information about the various threads running on the Ignition Gateway.")
                    .response(200, "Thread dump retrieved successfully.");
            }).mount();
        // Summary View
        routes.newRoute("/diagnostics/threads/summary")
            .handler(this::getThreadSummary)
            .renderer(gson::toJson)
            .type("application/json")
            .accessControl(new WebUiSession.CsrfWebUiSessionAccessControl(PermissionType.READ) {
                @Override
                public void validate(RouteMounterContext routeMounterContext) {
                    // Don't apply any validation specific to CsrfWebUiSessionAccessControl
                }
            })
            .accessControl(ApiTokenManager.TOKEN_READ)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_READ)
            .cache(5, TimeUnit.SECONDS)
            .openApi(api -> {
                // Marked internal, unlike the other routes; its response schema comes from
                // ThreadSummarySerializer.getSchema, which mirrors what that serializer writes.
                api.tag(API_GROUP)
                    .internal()
                    .summary("Thread Summary")
                    .description("Summary overview of the thread activity on this system.")
                    .response(200, "Thread summary retrieved successfully.", "application/json", ThreadSummarySerializer.getSchema());
            }).mount();
        // Formatted dump
        routes.newRoute("/diagnostics/threads/dump/formatted")
            .handler(this::formattedDump)
            .type("application/json")
            .accessControl(new WebUiSession.CsrfWebUiSessionAccessControl(PermissionType.READ) {
                @Override
                public void validate(RouteMounterContext routeMounterContext) {
                    // Don't apply any validation specific to CsrfWebUiSessionAccessControl
                }
            })
            .accessControl(ApiTokenManager.TOKEN_READ)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_READ)
            .cache(5, TimeUnit.SECONDS)
            .openApi(api -> {
                // The schema is built by hand because the body comes from ThreadDumpUtil rather
                // than from a local record that SchemaUtil.fromType could read.
                api.tag(API_GROUP)
                    .summary("Thread Dump (Formatted)")
                    .description("Thread dump in legacy format for backward compatibility." +
                        " Note: Not all fields in response shape are guaranteed.")
                    .response(200, "Thread dump retrieved successfully.", "application/json",
                        SchemaUtil.builder()
                            .property("version", JsonType.STRING)
                            .property("threads", thread -> {
                                thread.type(JsonType.ARRAY).items(item -> {
                                    item.property("name", JsonType.STRING)
                                        .property("id", JsonType.INTEGER)
                                        .property("state", JsonType.STRING)
                                        .property("daemon", JsonType.BOOLEAN)
                                        .property("system", JsonType.STRING)
                                        .property("scope", JsonType.STRING)
                                        .property("cpuUsage", JsonType.NUMBER)
                                        .property("waitingFor", wf -> wf.type(JsonType.OBJECT).property("lock", JsonType.STRING))
                                        .property("stacktrace", st -> st.type(JsonType.ARRAY).items(JsonType.STRING))
                                        .property("lockedMonitors", lm -> {
                                            lm.type(JsonType.ARRAY).items(lmi -> {
                                                lmi.type(JsonType.OBJECT)
                                                    .property("lock", JsonType.STRING)
                                                    .property("frame", JsonType.STRING);
                                            });
                                        });
                                });
                            })
                            .build());
            }).mount();
        // Deadlocked Threads
        routes.newRoute("/diagnostics/threads/deadlocks")
            .handler(this::getDeadlocks)
            .renderer(gson::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .cache(60, TimeUnit.SECONDS)
            .openApi(api -> {
                // The body is a Deadlocks record, whose array comes straight from the thread MX
                // bean.
                api.tag(API_GROUP)
                    .summary("Deadlocked Threads")
                    .description("A list of thread Ids for threads that are deadlocked.")
                    .response(200, "List of deadlocked threads retrieved successfully.", "application/json",
                        SchemaUtil.fromType(Deadlocks.class));
            }).mount();
        // Diagnostics Bundle Endpoints
        routes.newRoute("/diagnostics/bundle/status")
            .handler(this::bundleStatus)
            .requirePermission(PermissionType.READ)
            .type("application/json")
            .nocache()
            .openApi(api -> {
                api.tag(API_GROUP)
                    .summary("Diagnostics Bundle Status")
                    .description("The current status of the diagnostics bundle.")
                    .response(200, "State retrieved successfully.", "application/json",
                        SchemaUtil.builder()
                            .property("state", JsonType.STRING)
                            .property("fileSize", JsonType.INTEGER).build());
            }).mount();

        // Registered as POST with WRITE permission, since it starts work on the gateway rather
        // than only reading state.
        routes.newRoute("/diagnostics/bundle/generate")
            .method(HttpMethod.POST)
            .handler(this::bundleGenerate)
            .requirePermission(PermissionType.WRITE)
            .type("application/json")
            .nocache()
            .openApi(api -> {
                api.tag(API_GROUP)
                    .summary("Diagnostics Generate Bundle")
                    .description("Generate a new diagnostics bundle.")
                    .response(200, "Generation started successfully.", "application/json",
                        SchemaUtil.builder()
                            .property("state", JsonType.STRING).build());
            }).mount();

        // No type is set here because bundleDownload sets the zip content type on the response
        // itself and writes the bytes directly.
        routes.newRoute("/diagnostics/bundle/download")
            .handler(this::bundleDownload)
            .accessControl(new WebUiSession.WebUiSessionAccessControl(PermissionType.WRITE))
            .accessControl(ApiTokenManager.TOKEN_WRITE)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .nocache()
            .openApi(api -> {
                api.tag(API_GROUP)
                    .summary("Download Diagnostics Bundle")
                    .description("Download the most recently generated diagnostics bundle.");
            }).mount();
    }

    /**
     * Always reports the state name and adds fileSize only when the state is Valid and the bundle
     * future has already finished. getNow(null) returns at once, so a file still being built
     * yields null and the size is left out instead of blocking the request.
     */
    private JsonObject bundleStatus(RequestContext req, HttpServletResponse resp) {
        DiagnosticsManager manager = req.getGatewayContext().getDiagnosticsManager();
        DiagnosticsManager.BundleState state = manager.getBundleState();

        JsonObject ret = new JsonObject();
        ret.addProperty("state", state.toString());

        if (state == DiagnosticsManager.BundleState.Valid){
            CompletableFuture<File> file = manager.getDiagnosticsBundle().getBundleFile();
            Optional.ofNullable(file.getNow(null))
                .ifPresent(f -> ret.addProperty("fileSize",f.length()));
        }

        return ret;
    }

    private JsonObject bundleGenerate(RequestContext req, HttpServletResponse resp) {
        DiagnosticsManager manager = req.getGatewayContext().getDiagnosticsManager();
        // Only need to retrieve a new DiagnosticsBundle so the gateway knows what we're looking for.
        manager.getDiagnosticsBundle();
        // The state is read after the getDiagnosticsBundle call, so the answer reflects whatever
        // that call set in motion.
        return JsonUtilities.asJsonObject("state", manager.getBundleState().toString());
    }

    /**
     * Waits at most sixty seconds for the bundle file. Any failure (a timeout, a failed generation
     * or an I/O error while copying) is logged as a warning and turned into a 500 whose message is
     * the exception's text. It returns null because the body has already been written to the
     * servlet response.
     */
    private Object bundleDownload(RequestContext req, HttpServletResponse resp) throws Exception {
        DiagnosticsManager.DiagnosticsBundle bundle = req.getGatewayContext().getDiagnosticsManager()
            .getDiagnosticsBundle();

        try {
            File file = bundle.getBundleFile().get(60, TimeUnit.SECONDS);

            resp.setContentType("application/zip");
            resp.setHeader("content-disposition", "attachment; filename=" + file.getName());
            resp.setContentLength((int) file.length());

            // Try-with-resources closes both streams even if the copy fails, with the file input
            // closed before the response output.
            try (OutputStream output = resp.getOutputStream();
                 InputStream input = new FileInputStream(file)) {
                IOUtils.copy(input, output);
            }
        } catch (Exception exception) {
            log.warn("Error generating diagnostic bundle.", exception);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.toString());
        }

        return null;
    }


    /**
     * Splits the duration into calendar-style parts. For example, 1,500,000,000 nanos gives 00
     * days, 00 hours, 00 minutes, 01 second, 500 milliseconds and 500000000 in the last field,
     * because toNanosPart returns the whole fraction of the second, not just the part below a
     * millisecond.
     */
    private String nanosToString(long nanos) {
        Duration duration = Duration.ofNanos(nanos);
        return String.format("%02d Day(s) %02d Hour(s) %02d Minute(s) %02d Second(s) %d Millisecond(s) %d Nanosecond",
            duration.toDaysPart(),
            duration.toHoursPart(),
            duration.toMinutesPart(),
            duration.toSecondsPart(),
            duration.toMillisPart(),
            duration.toNanosPart());
    }

    /**
     * Builds the summary from a fresh getThreadDump. Scope counts are thread counts, while system
     * values are sums of each thread's CPU string. For example, two gateway threads with system
     * "None" and cpu "1.50" and "0.25" give gateway 2.0, Unclassified 1.75 and totalCpu 1.75.
     */
    private ThreadSummary getThreadSummary(RequestContext req, HttpServletResponse resp) {
        final LinkedHashMap<String, Double> scopes = new LinkedHashMap<>();
        // Pre-seeding all four scopes at zero makes each one appear even with no threads, and the
        // LinkedHashMap keeps this order for the serialized output.
        Stream.of("gateway", "client", "designer", "unknown")
            .forEach(s -> scopes.put(s, 0.0));
        final HashMap<String, Double> systems = new HashMap<>();
        // AtomicReference serves only as a mutable holder the lambda can update, since a captured
        // local must be effectively final; the list's forEach runs sequentially.
        AtomicReference<Double> totalCpu = new AtomicReference<>(0.0);
        List<ThreadDetail> threads = getThreadDump();
        threads.forEach(thread -> {
            String scopeName;
            // The checks run in this order and the first match wins, so a scope value accepted by
            // more than one test is counted as gateway before client or designer.
            if (ApplicationScope.isGateway(thread.tpcScope)) {
                scopeName = "gateway";
            } else if (ApplicationScope.isClient(thread.tpcScope)) {
                scopeName = "client";
            } else if (ApplicationScope.isDesigner(thread.tpcScope)) {
                scopeName = "designer";
            } else {
                scopeName = "unknown";
            }

            double scopeCount = scopes.get(scopeName) + 1.0;
            scopes.put(scopeName, scopeCount);

            String systemName = thread.tpcSystem;
            // The comparison ignores case, so any casing of "None" is merged into the same
            // Unclassified bucket.
            if ("None".equalsIgnoreCase(systemName)) {
                // Group threads without a system under one name
                systemName = "Unclassified";
            }

            // Parsing the cpu string is safe from locale issues only because getCpuUsage formats
            // it with Locale.ROOT, which always uses a dot as the decimal separator.
            Double systemCount = systems.get(systemName) != null ?
                systems.get(systemName) + Double.parseDouble(thread.cpu) :
                Double.parseDouble(thread.cpu);
            systems.put(systemName, systemCount);

            totalCpu.updateAndGet(v -> v + Double.parseDouble(thread.cpu));
        });

        return new ThreadSummary(scopes, systems, totalCpu.get());
    }

    /**
     * Takes two snapshots: live Thread objects keyed by id, then a ThreadMXBean dump that includes
     * locked monitors and synchronizers. A thread present in only one snapshot gets a null Thread
     * and takes the fallback branch in buildThreadRecord. Each timing log measures from dumpStart,
     * so the reported times are cumulative rather than per phase.
     */
    private List<ThreadDetail> getThreadDump() {
        long dumpStart = System.nanoTime();
        log.debugf("Thread and performance metric collection beginning.");
        if (log.isTraceEnabled()) {
            log.trace("Beginning thread stack mapping detection...");
        }

        // This maps Long -> Thread, you get all the key values from allStackTraces into a new map
        // fully populated with the id->thread mapping

        Map<Long, Thread> tMap = new HashMap<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            tMap.put(t.getId(), t);
        }

        // Full dump including locked monitors and synchronizers
        ThreadInfo[] threads = ManagementFactory.getThreadMXBean()
            .dumpAllThreads(true, true);
        // Sorting by name gives the item list a stable order between calls, independent of the
        // order the JVM reports threads.
        Arrays.sort(threads, THREAD_COMPARATOR);

        if (log.isTraceEnabled()) {
            log.tracef("Thread stack mapping detection completed in %s.",
                nanosToString(System.nanoTime() - dumpStart));
            log.trace("Begin building thread details and metric data...");
        }

        // Final prettified list
        List<ThreadDetail> threadDetails = new ArrayList<>();
        for (ThreadInfo threadInfo : threads) {
            threadDetails.add(buildThreadRecord(threadInfo, tMap));
        }

        if (log.isTraceEnabled()) {
            log.tracef("Building thread details record completed in %s",
                nanosToString(System.nanoTime() - dumpStart));
        }
        if (log.isDebugEnabled()) {
            log.debugf("Thread and metric collection completed in %s.",
                nanosToString(System.nanoTime() - dumpStart));
        }

        return threadDetails;
    }

    /**
     * CPU for each thread is scaled by 100 as in getCpuUsage, but it is neither clamped at zero
     * nor formatted to a string. It also takes the performance monitor from the request's gateway
     * context rather than from IgnitionGateway.get().
     */
    private JsonObject formattedDump(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        Function<ThreadInfo, Double> cpuUsage = ti ->
            context.getPerformanceMonitor().getThreadCpuUsage(ti.getThreadId()) * 100;

        return ThreadDumpUtil.threadDump(cpuUsage);
    }

    private Deadlocks getDeadlocks(RequestContext req, HttpServletResponse res) {
        long deadLockStart = System.nanoTime();
        // findDeadlockedThreads covers both monitors and ownable synchronizers and returns null
        // when no thread is deadlocked, so the record can hold a null array.
        long[] deadlocks = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        if (log.isTraceEnabled()) {
            long nanos = System.nanoTime() - deadLockStart;
            // Logs raw nanoseconds, unlike the dump timings, which go through nanosToString.
            log.tracef("Deadlock detection completed in %s nanoseconds", nanos);
        }
        return new Deadlocks(deadlocks);
    }

    /**
     * Combines one ThreadInfo with its live Thread, if any. With no live Thread, daemon is false,
     * the scope is the global scope and the system comes only from the name table. For a live
     * thread whose TPC system is "None", the name table is consulted and the result is written
     * back through TPC.setSystem before getSystem is read. For example, "FileSystemWatcher" maps
     * to "Filesystem", while a name not in the table stays "None".
     */
    private ThreadDetail buildThreadRecord(ThreadInfo threadInfo, Map<Long, Thread> tMap) {
        Thread thread = tMap.get(threadInfo.getThreadId());
        MonitorInfo[] monitors = threadInfo.getLockedMonitors();
        LockInfo[] locks = threadInfo.getLockedSynchronizers();
        boolean daemon = thread != null && thread.isDaemon();

        int tpcScope;
        String tpcSystem;
        if (thread != null) {
            TPC.ThreadEntry tpc = TPC.get(thread);

            tpcScope = tpc.getScope();
            if (tpc.getSystem().equals("None")) {
                TPC.setSystem(thread, UNCLASSIFIED_THREADS_SYSTEMS
                    .getOrDefault(threadInfo.getThreadName(), "None"));
            }
            tpcSystem = tpc.getSystem();
        } else {
            tpcScope = ApplicationScope.getGlobalScope();
            tpcSystem = UNCLASSIFIED_THREADS_SYSTEMS
                .getOrDefault(threadInfo.getThreadName(), "None");
        }

        return new ThreadDetail(
            threadInfo.getThreadId(),
            threadInfo.getThreadName(),
            StringUtils.abbreviate(threadInfo.getThreadName(), 60),
            tpcSystem,
            tpcScope,
            threadInfo.getThreadState().toString(),
            getCpuUsage(threadInfo),
            daemon,
            prettyStackTrace(threadInfo),
            Arrays.stream(monitors).map(LockInfo::toString).toList(),
            Arrays.stream(locks).map(LockInfo::toString).toList()
        );
    }

    /**
     * Pairs the header line with one string per frame; the number of frames is whatever
     * dumpAllThreads returned for this thread.
     */
    private ThreadStackTrace prettyStackTrace(ThreadInfo ti) {
        return new ThreadStackTrace(
            stackTraceHeader(ti),
            Arrays.stream(ti.getStackTrace()).map(StackTraceElement::toString).toList()
        );
    }

    // Builds the header line of a thread's stack trace.
    private String stackTraceHeader(ThreadInfo ti) {
        // The Formatter writes into sb, so the format calls and the direct appends below go into
        // one buffer in program order. For example, a WAITING thread "worker" with id 12 whose
        // lock is owned by thread 7 becomes "Thread [worker] id=12, (WAITING for <lock>, owned by
        // id=7)" followed by a newline.
        StringBuilder sb = new StringBuilder(100);
        Formatter f = new Formatter(sb);
        try (f) {
            Thread.State threadState = ti.getThreadState();
            f.format("Thread [%s] id=%d, (%s", ti.getThreadName(), ti.getThreadId(), threadState);

            // Lock details are added only for WAITING and TIMED_WAITING; a BLOCKED thread's header
            // shows just its state.
            if (Thread.State.WAITING.equals(threadState) ||
                Thread.State.TIMED_WAITING.equals(threadState)) {

                LockInfo waitingFor = ti.getLockInfo();
                if (waitingFor != null) {
                    f.format(" for %s", waitingFor);
                }

                long ownerId = ti.getLockOwnerId();
                // ThreadInfo reports -1 as the owner id when no thread owns the lock, so the owner
                // clause is skipped in that case.
                if (ownerId != -1) {
                    f.format(", owned by id=%d", ownerId);
                }
            }

            sb.append(")");

            if (ti.isInNative()) {
                sb.append(" (native)");
            }

            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Clamps negative readings to zero and always formats with two decimals and a dot separator.
     * For example, 0.0123 becomes "1.23", and -1 becomes -100 and then "0.00".
     */
    private String getCpuUsage(ThreadInfo threadInfo) {
        IgnitionGateway ctx = IgnitionGateway.get();
        double usage = ctx.getPerformanceMonitor().getThreadCpuUsage(threadInfo.getThreadId()) * 100;
        return String.format(Locale.ROOT, "%.2f", Math.max(0, usage));
    }

    /**
     * Both the item schema and the search fields of the thread-dump route are derived from these
     * component names; cpu stays a string in the format getCpuUsage produces.
     */
    private record ThreadDetail(
        long threadId,
        String name, String shortName,
        String tpcSystem, int tpcScope,
        String threadState,
        String cpu,
        boolean daemon,
        ThreadStackTrace stacktrace,
        @ListType(String.class) List<String> monitors, @ListType(String.class) List<String> locks) {
    }

    private record ThreadStackTrace(
        String header,
        @ListType(String.class) List<String> elements
    ) {
    }

    /**
     * The array is null when the MX bean found no deadlocked threads.
     */
    private record Deadlocks(@ListType(Long.class) long[] deadlocks) {
    }

    /**
     * totalCpu is the sum of every thread's cpu value, so it equals the sum of the values in
     * systems.
     */
    private record ThreadSummary(
        Map<String, Double> scopes, // gateway,client,designer ==> thread count
        Map<String, Double> systems, // OPC,Alarming,etc => cpu usage
        double totalCpu
    ){}

    // This Gson adapter is only concerned with serializing the ThreadSummary object.
    private static class ThreadSummarySerializer implements JsonSerializer<ThreadSummary> {
        /**
         * Scopes are written in map order, which for getThreadSummary's LinkedHashMap is gateway,
         * client, designer, unknown. Systems come from a HashMap with no order, so they are sorted
         * by CPU, highest first, and ties have no defined order between them.
         */
        @Override
        public JsonElement serialize(ThreadSummary threadSummary, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject ret = new JsonObject();

            JsonArray scopes = new JsonArray();
            threadSummary.scopes.forEach((scope, count) -> {
                JsonObject s = new JsonObject();
                s.addProperty("scope", scope);
                s.addProperty("count", count);
                scopes.add(s);
            });
            ret.add("scopes", scopes);

            JsonArray systems = new JsonArray();
            Comparator<Map.Entry<String, Double>> comparator = Map.Entry.comparingByValue(Comparator.reverseOrder());
            threadSummary.systems.entrySet().stream()
                .sorted(comparator)
                .forEach(e -> {
                    String system = e.getKey();
                    Double cpu = e.getValue();
                    JsonObject s = new JsonObject();
                    s.addProperty("system", system);
                    s.addProperty("cpu", cpu);
                    systems.add(s);
                });
            ret.add("systems", systems);

            ret.addProperty("totalCpu", threadSummary.totalCpu);

            return ret;
        }

        /**
         * Describes the same scopes, systems and totalCpu shape that serialize builds, so a change
         * to either method needs the same change in the other.
         */
        private static JsonObject getSchema() {
            return SchemaUtil.builder()
                .property("scopes", i -> i.type(JsonType.ARRAY).items(s -> s
                    .type(JsonType.OBJECT)
                    .property("scope", JsonType.STRING)
                    .property("count", JsonType.NUMBER)))
                .property("systems", i -> i.type(JsonType.ARRAY).items(s -> s
                    .type(JsonType.OBJECT)
                    .property("system", JsonType.STRING)
                    .property("cpu", JsonType.NUMBER)))
                .property("totalCpu", JsonType.NUMBER)
                .build();
        }
    }
}
