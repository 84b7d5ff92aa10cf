/*
 * Serves pipeline status as JSON over three routes: a summary of every pipeline, the leaf tracking
 * contexts of one pipeline, and cancellation of tracked alarm events. mountRoutes must run before
 * any of these routes answer. Each handler looks up the alarm-notification module's pipeline
 * manager from the request's gateway context and reads its tracking-context multimap. The two read
 * routes require status-section access, and the cancel route requires config-section access.
 */
package com.garvozo.ignition.alarming.web;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.alarming.AlarmNotificationGatewayHook;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManagerImpl;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PipelineStatusRoutes {
    private final RouteGroup routes;
    /**
     * Used only by cancelItem to record cancellations.
     */
    private LoggerEx log = new LoggerEx.Builder().build("alarm.PipelineStatusRoutes");

    public PipelineStatusRoutes(RouteGroup group) {
        this.routes = group;
    }

    public void mountRoutes() {
        routes.newRoute("/status/pipelines")
            .handler(this::getPipelinesStatus)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();
        // The ":name" segment arrives URL-encoded and is decoded and parsed in getPipelineDetail.
        routes.newRoute("/status/pipeline/:name")
            .handler((req, res) -> getPipelineDetail(req, req.getParameter("name")))
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();
        // A DELETE request; the second path segment is handed to cancelItem as the id, which it
        // parses as a UUID.
        routes.newRoute("/status/cancel-pipeline/:pipelineName/:blockName")
            .method(HttpMethod.DELETE)
            .handler((req, res) ->
                cancelItem(req, req.getParameter("pipelineName"), req.getParameter("blockName")))
            .type("application/json")
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .mount();
    }

    /**
     * Produces JSON such as
     * {"pipelines":[{"name":…,"itemCount":2,"active":true}],"activeCount":1,"totalCount":3}. When
     * there are no pipelines the "pipelines" key is left out and both counts are 0.
     */
    public JSONObject getPipelinesStatus(RequestContext requestContext, HttpServletResponse httpServletResponse)
        throws JSONException {
        GatewayContext context = requestContext.getGatewayContext();

        JSONObject json = new JSONObject();
        int activeCount = 0;
        AlarmNotificationGatewayHook module =
            (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");
        AlarmPipelineManagerImpl manager =
            (AlarmPipelineManagerImpl) module.getAlarmPipelineManager();
        List<QualifiedPath> pipelineNames = manager.getPipelineNames();
        // Sorting by string form gives clients a stable order that matches the Wicket status list.
        pipelineNames.sort(Comparator.comparing(QualifiedPath::toString));
        Multimap<QualifiedPath, TrackingContext> trackingContextsMap = manager.getTrackingContexts();
        if (!pipelineNames.isEmpty()) {
            JSONArray pipelinesJsonArray = new JSONArray();
            // The array is attached before it is filled; entries added later still show up because
            // the object holds this same array.
            json.put("pipelines", pipelinesJsonArray);
            for (QualifiedPath pipelineName : pipelineNames) {
                Collection<TrackingContext> trackingContexts = trackingContextsMap.get(pipelineName);
                JSONObject pipelineJson = new JSONObject();
                pipelinesJsonArray.put(pipelineJson);
                pipelineJson.put("name", pipelineName);
                if (trackingContexts != null) {
                    int size = trackingContexts.size();
                    pipelineJson.put("itemCount", size);
                    // A pipeline is active when it has at least one tracking context, the same
                    // rule used for activeCount.
                    pipelineJson.put("active", size > 0);
                    if (size > 0) {
                        activeCount++;
                    }
                }
            }
        }
        json.put("activeCount", activeCount);
        json.put("totalCount", pipelineNames.size());
        return json;
    }

    public JSONObject getPipelineDetail(RequestContext requestContext, String pipelineName)
        throws JSONException {
        GatewayContext context = requestContext.getGatewayContext();

        // Decoding first turns escaped characters back into the qualified-path text.
        String decodedPipelineName = URLDecoder.decode(pipelineName, StandardCharsets.UTF_8);
        QualifiedPath decodedPipelinePath;
        try {
            decodedPipelinePath = QualifiedPath.parse(decodedPipelineName);
        } catch (IOException e) {
            // If the decoded text does not parse as a qualified path, it is treated as a plain
            // pipeline name under the "pipeline" type.
            decodedPipelinePath = QualifiedPath.of("pipeline", decodedPipelineName);
        }

        AlarmNotificationGatewayHook module =
            (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");
        AlarmPipelineManagerImpl manager =
            (AlarmPipelineManagerImpl) module.getAlarmPipelineManager();

        Multimap<QualifiedPath, TrackingContext> trackingContextsMap = manager.getTrackingContexts();
        Collection<TrackingContext> trackingContexts = trackingContextsMap.get(decodedPipelinePath);

        JSONObject json = new JSONObject();
        if (trackingContexts != null) {
            JSONArray contextsJsonArray = new JSONArray();
            json.put("items", contextsJsonArray);
            for (TrackingContext trackingContext : trackingContexts) {
                // Each root's children are expanded to their leaves, so the root itself never
                // appears among the items.
                List<TrackingContext> children = trackingContext.getChildren().stream()
                    .flatMap(this::findLeafContexts)
                    .collect(Collectors.toList());

                for (TrackingContext child : children) {
                    JSONObject trackingContextJson = new JSONObject();
                    contextsJsonArray.put(trackingContextJson);
                    trackingContextJson.put("source", child.getAlarmEvent().getSource());
                    trackingContextJson.put("displayPath", child.getAlarmEvent().getDisplayPath());
                    trackingContextJson.put("blockName", child.getBlockName());
                    trackingContextJson.put("status", child.getStatus());
                    // Elapsed milliseconds since the context's timestamp; for example, a timestamp
                    // of 7 500 read at 10 000 gives 2 500.
                    trackingContextJson.put("millis", System.currentTimeMillis() - child.getTimestamp());
                    // Clients send this id string back to the cancel route.
                    trackingContextJson.put("id", child.getAlarmEvent().getId().toString());
                }
            }
        }
        return json;
    }

    /**
     * Traverses down the tree to find the leaf tracking contexts below the given context,
     * or the context itself if it has no children.
     */
    private Stream<TrackingContext> findLeafContexts(TrackingContext rootContext) {
        // A childless context is its own leaf. Otherwise the leaves of each child are concatenated
        // in child order.
        if (rootContext.getChildren().isEmpty()) {
            return Stream.of(rootContext);
        }
        return rootContext.getChildren().stream().flatMap(this::findLeafContexts);
    }

    public Object cancelItem(RequestContext requestContext, String pipelineName, String id) {
        JSONObject json = new JSONObject();

        String decodedPipelineName = URLDecoder.decode(pipelineName, StandardCharsets.UTF_8);
        QualifiedPath decodedPipelinePath;
        try {
            decodedPipelinePath = QualifiedPath.parse(decodedPipelineName);
        } catch (IOException e) {
            decodedPipelinePath = QualifiedPath.of("pipeline", decodedPipelineName);
        }
        // A malformed id makes UUID.fromString throw IllegalArgumentException before the manager
        // is consulted.
        UUID toCancel = UUID.fromString(id);

        GatewayContext context = requestContext.getGatewayContext();
        AlarmNotificationGatewayHook module =
            (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");
        AlarmPipelineManagerImpl manager = (AlarmPipelineManagerImpl) module.getAlarmPipelineManager();
        Collection<TrackingContext> trackingContexts = manager.getTrackingContexts().get(decodedPipelinePath);

        if (trackingContexts != null) {
            // Compares each top-level tracking context's alarm event id with the requested one.
            // Every match is flagged, and the response is always an empty JSON object.
            for (TrackingContext trackingContext : trackingContexts) {
                if (trackingContext.getAlarmEvent().getId().equals(toCancel)) {
                    // Sets the same EventCanceled flag that the Wicket cancel link sets.
                    trackingContext.getAlarmEvent().set(CommonAlarmProperties.EventCanceled, true);
                    log.infof("Item %s in pipeline %s cancelled per status page request.", id, pipelineName);
                }
            }
        }

        return json;
    }

}
