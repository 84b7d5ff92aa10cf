/*
 * Exposes gateway HTTP routes for inspecting and controlling alarm notification pipelines: listing
 * every pipeline with its count of running instances, listing the leaf steps of one pipeline's
 * instances, cancelling an instance by alarm event ID, and injecting a synthetic test alarm. The
 * constructor registers the OpenAPI group and mount registers the four routes against the same
 * route group. Each handler fetches the alarm notification module from the gateway context and
 * answers with an error status when it is absent. They then read the pipeline manager's pipeline
 * names and its multimap of tracking contexts keyed by qualified pipeline path. Replies are
 * private records rendered through one shared Gson instance.
 */
package com.garvozo.ignition.alarming.web.api.v1;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManagerImpl;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Holds no per-request state; each handler works only from its request, so one instance can serve
 * all four routes concurrently.
 */
public class AlarmingPipelineRoutes {

    /**
     * OpenAPI tag shared by the group registration in the constructor and by every route's
     * documentation, so they appear together.
     */
    public static final String API_TAG = "pipeline-status";
    /**
     * Logger name is prefixed with "alarm." and built from the runtime class name; only
     * cancelPipeline writes to it.
     */
    private final LoggerEx logger = LoggerEx.newBuilder().build("alarm." + getClass().getName());


    /**
     * Used both to parse request bodies and to render responses, so the JSON field names match the
     * record component names.
     */
    private static final Gson GSON = new Gson();

    /**
     * Registers only the documentation group; routes become reachable once mount is called with
     * the route group.
     */
    public AlarmingPipelineRoutes(RouteGroup routes) {
        routes.addOpenApiGroup("Alarm Notification", API_TAG);
    }

    /**
     * Registers four routes: two GETs, a DELETE and an internal POST, each requiring READ or WRITE
     * permission.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/api/v1/pipelines")
              .itemListHandler(this::getPipelines)
              .itemSerializer(GSON)
              .itemSchema(SchemaUtil.fromType(PipelineRecord.class))
              .method(HttpMethod.GET)
              .renderer(GSON::toJson)
              .type("application/json")

              .requirePermission(PermissionType.READ)

              .openApi(api -> api.tag(API_TAG)
                                 .summary("Alarm Pipeline Overview")
                                 .description("Information about the alarming pipelines")
                                 .response(200, "Pipeline information returned successfully.", "application/json",
                                         SchemaUtil.fromType(PipelineRecord.class))
                                 .response(502, "Alarming module not found.")
              )

              .mount();

        // Same URL as the DELETE route below; the HTTP method decides which handler runs.
        routes.newRoute("/api/v1/pipeline")
              .itemListHandler(this::getPipelineDetails)
              .itemSerializer(GSON)
              .itemSchema(SchemaUtil.fromType(ItemChildDetailsRecord.class))
              .ignoredFields("path")
              .method(HttpMethod.GET)
              .renderer(GSON::toJson)
              .type("application/json")

              .requirePermission(PermissionType.READ)

              .openApi(api -> api.tag(API_TAG)
                                 .summary("Alarm Pipeline Detail")
                                 .description("Information about a single alarming pipeline")
                                 .queryParameter("path", "Path to alarm pipeline", true,
                                         JsonType.STRING,
                                         JsonUtilities.asJsonObject("path", "project:MyProjectName:/pipeline:MyPipelineName"))
                                 .response(200, "Pipeline information returned successfully.", "application/json",
                                         SchemaUtil.fromType(ItemChildDetailsRecord.class))
                                 .response(502, "Alarming module not found.")
                                 .response(400, "Could not find pipeline with the given name.")
              )
              .mount();

        // WRITE permission is required here because this route changes a running pipeline
        // instance, unlike the two READ routes above.
        routes.newRoute("/api/v1/pipeline")
                .handler(this::cancelPipeline)
                .method(HttpMethod.DELETE)
                .type("application/json")
                .renderer(GSON::toJson)
              .requirePermission(PermissionType.WRITE)

              .openApi(api -> api.tag(API_TAG)
                      .summary("Cancel Alarming Pipeline")
                      .description("Cancel an alarming pipeline for the given alarm event ID.")
                      .requestBody("A json object containing the fully qualified path to the alarm pipeline and " +
                              "alarm event ID associated with the pipeline instance to be cancelled.", true, "application/json",
                              SchemaUtil.fromType(PipelineCancelBodyRecord.class))
                      .response(200, "Pipeline Cancelled.", "application/json", SchemaUtil.fromType(CancelResponseRecord.class))
                  )
                .mount();

        // Internal API: inject a test alarm into the given pipeline.
        routes.newRoute("/api/v1/resources/com.garvozo.alarm-notification/test-pipeline")
              .handler(this::injectAlarm)
              .method(HttpMethod.POST)
              .type("application/json")
              .renderer(GSON::toJson)
              .requirePermission(PermissionType.WRITE)

              .openApi(api -> api.internal()
                                 .tag(API_TAG)
                                 .summary("Test Alarm Pipeline")
                                 .description("INTERNAL API: This is not guaranteed to be stable between versions. " +
                                              "Test alarm pipeline for the given qualified alarm pipeline path.")
                                 .requestBody("JSON body containing the properties for the test pipeline.", true, "application/json",
                                         SchemaUtil.fromType(InjectionRecord.class))
                                 .response(200, "Test pipeline submitted successfully.", "application/json",
                                         SchemaUtil.fromType(InjectionResponse.class))
                                 .response(400, "Error parsing request body.")
                                 .response(500, "Alarming module not found.")
                                 .response(404, "Pipeline not found.")
              )
              .mount();
    }

    /**
     * Answers with one record per pipeline name known to the manager, including pipelines with no
     * running instances, which get itemCount 0 and active false.
     */
    @SuppressWarnings("unused")
    private List<PipelineRecord> getPipelines(RequestContext request, HttpServletResponse response) throws IOException {
        var context = request.getGatewayContext();
        // Module lookup by ID can return null, which each handler reports as an error before any
        // manager call.
        var module = (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");

        if (module == null) {
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Alarming module not found.");
            return null;
        }

        // The cast to the implementation type is needed because getTrackingContexts is called on
        // the implementation rather than on the AlarmPipelineManager interface.
        AlarmPipelineManagerImpl manager = (AlarmPipelineManagerImpl) module.getAlarmPipelineManager();

        List<PipelineRecord> pipelines = new ArrayList<>();
        List<QualifiedPath> names = manager.getPipelineNames();

        // Sorts by the full path string so the listing order is stable; for example
        // "project:A:/pipeline:z" sorts before "project:B:/pipeline:a".
        names.sort(Comparator.comparing(QualifiedPath::toString));

        if (!names.isEmpty()) {
            Multimap<QualifiedPath, TrackingContext> trackingContexts = manager.getTrackingContexts();
            for (QualifiedPath name : names) {
                // A Guava Multimap returns an empty collection for a key with no entries, so a
                // pipeline with nothing running yields a size of 0 rather than a null.
                Collection<TrackingContext> contexts = trackingContexts.get(name);

                int itemCount = contexts.size();

                // Project and pipeline names are pulled out of the qualified path by component
                // key; for "project:P:/pipeline:X" these are P and X.
                String projectName = name.getPathComponent("project");
                String pipelineName = name.getPathComponent("pipeline");

                // The active flag is derived purely from the instance count, so a pipeline is
                // active exactly when itemCount is above zero.
                pipelines.add(
                        new PipelineRecord(name.toString(), projectName, pipelineName, itemCount, (itemCount > 0)));
            }
        }

        return pipelines;
    }

    /**
     * Returns one row per leaf tracking context beneath each running instance of the pipeline
     * named by the required "path" query parameter.
     */
    @SuppressWarnings("unused")
    private List<ItemChildDetailsRecord> getPipelineDetails(RequestContext request, HttpServletResponse response) throws IOException {

        // The raw parameter string is also echoed back unchanged as pipelinePath in every returned
        // row.
        String pipelineName = request.getParameter("path");

        if (pipelineName == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Please provide a pipeline and project names as path parameters");
            return null;
        }

        var context = request.getGatewayContext();
        var module = (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");

        if (module == null) {
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Alarming module not found.");
            return null;
        }

        AlarmPipelineManagerImpl manager = (AlarmPipelineManagerImpl) module.getAlarmPipelineManager();
        // The parsed path must equal a key in the tracking multimap and an entry in the pipeline
        // names for the lookups below to match.
        QualifiedPath path = QualifiedPath.parse(pipelineName);
        Multimap<QualifiedPath, TrackingContext> trackingContexts = manager.getTrackingContexts();

        Collection<TrackingContext> contexts = trackingContexts.get(path);

        List<QualifiedPath> names = manager.getPipelineNames();

        // This existence check uses the pipeline names, so a known pipeline with no running
        // instances returns an empty list rather than 404.
        if (!names.contains(path)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Pipeline not found.");
            return null;
        }

        List<ItemChildDetailsRecord> items = new ArrayList<>();
        for (TrackingContext ctx : contexts) {
            // Leaf search starts from each instance's children, not the instance itself, so an
            // instance that has no children contributes no rows.
            List<TrackingContext> children = ctx.getChildren().stream().flatMap(this::findLeafContexts).toList();
            // The millis value is elapsed time since the child's timestamp; a child stamped 1500
            // ms before this call reports 1500.
            children.forEach(child -> items.add(new ItemChildDetailsRecord(pipelineName,
                                                                          child.getAlarmEvent().getSource().toString(),
                                                                          child.getAlarmEvent().getDisplayPath().toString(),
                                                                          child.getBlockName(),
                                                                          child.getStatus(),
                                                                          System.currentTimeMillis() - child.getTimestamp(),
                                                                          child.getAlarmEvent().getId().toString())));
        }

        return items;
    }

    /**
     * Recursively flattens a context tree to the contexts that have no children; for a root with
     * children A (no children) and B (children C and D), the stream yields A, C, D in that order.
     */
    private Stream<TrackingContext> findLeafContexts(TrackingContext rootContext) {
        if (rootContext.getChildren().isEmpty()) {
            return Stream.of(rootContext);
        }

        return rootContext.getChildren().stream()
                         .flatMap(this::findLeafContexts);
    }

    /**
     * Marks matching pipeline instances as cancelled by setting a property on their alarm event;
     * the pipeline itself is expected to react to that flag.
     */
    @SuppressWarnings("unused")
    private CancelResponseRecord cancelPipeline(RequestContext req, HttpServletResponse res) throws IOException {
        // The body must be JSON with "path" and "alarmEventId" fields, matching the
        // PipelineCancelBodyRecord components.
        PipelineCancelBodyRecord cancelBodyRecord = GSON.fromJson(req.readBody(), PipelineCancelBodyRecord.class);

        // Either field missing produces 400 with a failure record that carries no event ID.
        if (cancelBodyRecord == null || cancelBodyRecord.path == null || cancelBodyRecord.alarmEventId == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Project name, pipeline name, and alarm event ID are all required.");
            return new CancelResponseRecord(false, null);
        }

        QualifiedPath path = QualifiedPath.parse(cancelBodyRecord.path);
        // The event ID string must be in standard UUID form so it can be compared with each alarm
        // event's ID below.
        UUID toCancel = UUID.fromString(cancelBodyRecord.alarmEventId);

        var context = req.getGatewayContext();
        var module = (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");

        if (module == null) {
            res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Alarming module not found.");
            return CancelResponseRecord.fail(cancelBodyRecord.alarmEventId);
        }

        AlarmPipelineManagerImpl manager = (AlarmPipelineManagerImpl) module.getAlarmPipelineManager();

        // A path with no running instances gives an empty collection, reported as 404 before any
        // ID comparison.
        Collection<TrackingContext> trackingContexts = manager.getTrackingContexts().get(path);

        if (trackingContexts.isEmpty()) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Pipeline not found.");
            return CancelResponseRecord.fail(cancelBodyRecord.alarmEventId);
        }

        boolean found = false;
        // The loop does not stop at the first match, so every instance whose alarm event has this
        // ID is flagged.
        for (TrackingContext ctx : trackingContexts) {
            if (ctx.getAlarmEvent().getId().equals(toCancel)) {
                // Cancellation only sets EventCanceled to true on the shared alarm event; the
                // context stays in the manager's tracking multimap.
                ctx.getAlarmEvent().set(CommonAlarmProperties.EventCanceled, true);
                logger.debugf("Item %s in pipeline %s cancelled per status page request.", toCancel, path != null
                                                                                                    ? path.getPathComponent("pipeline")
                                                                                                    : "");
                found = true;
            }
        }

        // 404 here means the pipeline has running instances but none belongs to the given alarm
        // event.
        if (!found) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Pipeline step not found.");
            return CancelResponseRecord.fail(cancelBodyRecord.alarmEventId);
        } else {
            res.setStatus(HttpServletResponse.SC_OK);
            return CancelResponseRecord.success(cancelBodyRecord.alarmEventId);
        }
    }

    /**
     * Builds a synthetic active alarm event and hands it to the pipeline manager for evaluation in
     * the named pipeline, so a pipeline can be exercised without a real alarm.
     */
    @SuppressWarnings("unused")
    private InjectionResponse injectAlarm(RequestContext request, HttpServletResponse response) throws IOException {
        // A missing or JSON-null body parses to null and is rejected with 400; fields absent from
        // the body stay null.
        InjectionRecord rec = GSON.fromJson(request.readBody(), InjectionRecord.class);

        if (rec == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No Json body found.");
            return null;
        }

        String displayPath = rec.displayPath;
        String path = rec.path;
        String priority = rec.priority;

        QualifiedPath qualifiedPath = QualifiedPath.parseSafe(path);

        // A null or empty priority falls back to Diagnostic; any other string is resolved by name
        // through AlarmPriority.valueOf.
        AlarmPriority alarmPriority = (priority != null && !priority.isEmpty())
                ? AlarmPriority.valueOf(priority)
                : AlarmPriority.Diagnostic;

        var context = request.getGatewayContext();
        var module = (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");

        if (module == null) {
            // Unlike the other handlers, a missing module is reported here as 500 rather than 502,
            // matching this route's documented responses.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Alarming module not found.");
            return null;
        }

        AlarmPipelineManager mgr = module.getAlarmPipelineManager();

        // Only pipelines the manager already knows can be tested, so a path that is misspelt or
        // does not resolve gives 404.
        if (!mgr.getPipelineNames().contains(qualifiedPath)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Pipeline not found.");
            return null;
        }

        // Every test alarm gets the same fixed source path, built from the sys and alm components,
        // which is also returned to the caller.
        QualifiedPath source = new QualifiedPath().extend("sys", "configpage").extend("alm", "**TEST");
        AlarmEvent ev = new BasicAlarmEvent(source, displayPath, alarmPriority);
        // The event is put into the active state before evaluation, since a pipeline is run here
        // for a newly active alarm.
        ev.active(new EventData());

        // Evaluation is handed to the manager and this handler does not wait for or report the
        // pipeline's outcome.
        mgr.evaluate(qualifiedPath, ev);

        response.setStatus(HttpServletResponse.SC_OK);

        return new InjectionResponse(source.toString(), path);
    }

    /**
     * One row of the pipeline listing; active is true exactly when itemCount is above zero.
     */
    @SuppressWarnings("unused")
    private record PipelineRecord(
            @Description("The full pipeline path") String path,
            @Description("The project name") String projectName,
            @Description("The pipeline name") String pipelineName,
            @Description("The number of pipeline instances running") int itemCount,
            @Description("Whether this pipeline is active") boolean active
    ) {}

    /**
     * One leaf step of a running instance, with millis measured from the step's own timestamp to
     * the moment of the request.
     */
    @SuppressWarnings("unused")
    private record ItemChildDetailsRecord(
            @Description("The pipeline path") String pipelinePath,
            @Description("The pipeline source") String source,
            @Description("The pipeline displayPath") String displayPath,
            @Description("The pipeline block name") String blockName,
            @Description("The pipeline status") String status,
            @Description("The current pipeline runtime") long millis,
            @Description("The UUID of the alarm event in this pipeline instance") String alarmEventId
    ) {}

    /**
     * Request body for the cancel route; both fields are required and alarmEventId must parse as a
     * UUID.
     */
    @SuppressWarnings("unused")
    private record PipelineCancelBodyRecord(
            @Description("The full path to the alarming pipeline in the format " +
                    "`project:MyProjectName:/pipeline:MyPipelineName`") String path,
            @Description("The UUID of the alarm event to cancel") String alarmEventId
    ) {}

    /**
     * Cancel reply; alarmEventId is null only when the request body lacked a required field.
     */
    @SuppressWarnings("unused")
    private record CancelResponseRecord(@Description("Whether the cancel attempt was successful") boolean success,
                                        @Description("The UUID of the alarm event whose pipeline was cancelled") @Nullable String alarmEventId) {

        /**
         * Factory helpers keep the success flag and the echoed event ID together for the error and
         * success paths.
         */
        private static CancelResponseRecord fail(String eventId) {
            return new CancelResponseRecord(false, eventId);
        }

        private static CancelResponseRecord success(String eventId) {
            return new CancelResponseRecord(true, eventId);
        }
    }

    /**
     * Request body for the test route; path must name a known pipeline and priority may be
     * omitted.
     */
    private record InjectionRecord(
            @Description("The qualified alarm pipeline path to use for the test pipeline.") String path,
            @Description("The display path of the synthetic alarm.") String displayPath,
            @Description("The priority of the synthetic alarm.") String priority
    ) {}

    /**
     * Reply for a submitted test alarm, giving the synthetic source path and the pipeline path
     * exactly as the caller sent it.
     */
    private record InjectionResponse(
            @Description("The qualified path of the synthetic alarm event which was injected into the test pipeline.") String source,
            @Description("The qualified path of the tested alarm notification pipeline.") String pipelinePath
    ) {}
}
