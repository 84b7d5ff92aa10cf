/*
 * Serves listing, detail and prune operations on designer sessions held by the gateway session
 * manager. The list and detail routes turn ClientReqSession objects into DesignerSession records
 * for JSON output. The DELETE route invalidates and removes a session once it has been idle long
 * enough. Detail and delete both look up the session by the id path parameter and answer a failed
 * lookup with sendError and a null result.
 */
package com.garvozo.ignition.gateway.web.routes.api.v1;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.metro.utils.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

public class DesignerApiRoutes {

    public static final String TAG = "designer-sessions";

    private final Gson gson;
    private final LoggerEx log = LoggerEx.newBuilder().build("routes.apiv1.designer");

    /**
     * The adapters are registered as type hierarchy adapters, so they also cover subclasses of
     * Throwable, Timer and Snapshot.
     */
    DesignerApiRoutes() {
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .create();
    }

    public void mount(RouteGroup routes) {
        // The search fields match DesignerSession component names, and request metrics are
        // recorded under the given metric name.
        routes.newRoute("/designers")
            .requirePermission(PermissionType.READ)
            .itemListHandler(this::getDesignerSessions)
            .itemSerializer(gson)
            .searchFields("id", "user", "project", "address", "timezone")
            .metadataMetrics("ignition.designer.requests")
            .itemSchema(SchemaUtil.fromType(DesignerSession.class))
            .openApi(api ->
                api.summary("Designer Sessions")
                    .description("Get a list of active designer sessions.")
                    .tag(TAG)
            )
            .mount();

        // This route shares its path with the DELETE route below and is told apart from it by HTTP
        // method. The returned record is rendered with the same Gson that the list uses.
        routes.newRoute("/designer/:id")
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .type("application/json")
            .handler(this::getDesignerSessionDetails)
            .renderer(gson::toJson)
            .openApi(api ->
                api.summary("Designer Session Details")
                    .description("Get details about a specific designer session.")
                    .tag(TAG)
                    .pathParameter("id", "The public ID of the designer session.", JsonType.STRING)
                    .response(200, "The designer session details.", "application/json",
                        SchemaUtil.fromType(DesignerSession.class))
                    .response(404, "The designer session was not found.")
            )
            .mount();

        routes.newRoute("/designer/:id")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.DELETE)
            .type("application/json")
            .handler(this::pruneDesignerSession)
            .openApi(api -> api.summary("Prune Designer Session")
                .description("Prune a dormant designer session.")
                .tag(TAG)
                .pathParameter("id", "The public ID of the designer session.", JsonType.STRING)
                .response(200, "The session was pruned.", "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.OBJECT)
                        .property("message", JsonType.STRING)
                        .build())
                .response(404, "The designer session was not found.")
                .response(401, "The user is not authorized to prune the session.")
            )
            .mount();
    }

    /**
     * Only a session that is also a GWSession can be pruned; any other match, or no match, gives
     * 404. A session idle for more than 10000 ms is invalidated, removed from the manager and
     * answered with a message object; otherwise the result is 409 and null. For example, a session
     * last accessed 12000 ms ago is pruned, but one accessed 8000 ms ago is refused.
     */
    private JsonObject pruneDesignerSession(RequestContext request, HttpServletResponse response) {
        GWSession designerSession = findDesignerSessionByPublicId(request)
            .filter(GWSession.class::isInstance)
            .map(GWSession.class::cast)
            .orElse(null);

        if (designerSession == null) {
            sendError(response, 404);
            return null;
        }

        long now = System.currentTimeMillis();
        if (now - designerSession.getLastAccessedTime() > 10000L) {
            String username = request.getActor();
            log.infof("User \"%s\" pruning dormant designer session, id=%s", username, designerSession.getPublicId());

            // Removal needs the concrete manager type, so this cast throws ClassCastException if
            // the context holds another implementation.
            GatewaySessionManagerImpl sessionManager =
                (GatewaySessionManagerImpl) request.getGatewayContext().getGatewaySessionManager();
            designerSession.invalidate();
            sessionManager.remove(designerSession);

            JsonObject ret = new JsonObject();
            ret.addProperty("message", "Session pruned.");
            return ret;
        } else {
            sendError(response, 409);
            return null;
        }
    }

    /**
     * Converts each session the manager returns for the argument 2 into a DesignerSession; no
     * isDesigner filter is applied here.
     */
    private List<DesignerSession> getDesignerSessions(RequestContext request, HttpServletResponse response) {
        GatewaySessionManager gatewaySessionManager = request.getGatewayContext().getGatewaySessionManager();
        List<ClientReqSession> sessions = gatewaySessionManager.findSessions(2);
        return sessions.stream().map(DesignerSession::new).toList();
    }

    private DesignerSession getDesignerSessionDetails(RequestContext request, HttpServletResponse response) {
        ClientReqSession session = findDesignerSessionByPublicId(request).orElse(null);

        if (session == null) {
            sendError(response, 404);
            return null;
        }

        return new DesignerSession(session);
    }

    /**
     * A blank or missing id yields empty without querying the manager. Otherwise all sessions are
     * scanned for a designer whose public id equals the parameter exactly, and findAny returns one
     * of them if several match.
     */
    private Optional<ClientReqSession> findDesignerSessionByPublicId(RequestContext request) {
        String id = request.getParameter("id");
        if (StringUtils.isBlank(id)) {
            return Optional.empty();
        }

        GatewaySessionManager gatewaySessionManager = request.getGatewayContext().getGatewaySessionManager();
        return gatewaySessionManager.findSessions().stream()
            .filter(ClientReqSession::isDesigner)
            .filter(session -> id.equals(session.getPublicId()))
            .findAny();
    }

    /**
     * An IOException from sendError is only logged at debug, so callers can return null without
     * handling the exception.
     */
    private void sendError(HttpServletResponse response, int errorCode) {
        try {
            response.sendError(errorCode);
        } catch (IOException ex) {
            log.debug("Unable to send HTTP " + errorCode, ex);
        }
    }

    /**
     * uptime and lastcomm are the milliseconds since creation and since last access, measured when
     * the record is built.
     */
    private record DesignerSession(
        String id,
        String user,
        long uptime,
        long lastcomm,
        long timeout,
        Memory memory,
        String project,
        String address,
        String timezone
    ) {
        DesignerSession(ClientReqSession session) {
            // Each elapsed time reads the clock separately. The userName and projectName
            // attributes are cast to String and stay null when absent.
            this(
                session.getPublicId(),
                  (String) session.getAttribute("userName"),
                  System.currentTimeMillis() - session.getCreationTime(),
                  System.currentTimeMillis() - session.getLastAccessedTime(),
                  session.getMaxInactiveInterval(),
                getMemory(session),
                  (String) session.getAttribute("projectName"),
                formatAddress(session),
                formatTimezone(session)
            );
        }

        /**
         * Uses the memUsed attribute when it is a non-empty long array; otherwise both fields
         * become -1. Memory reads two elements, so a stored array with one element would throw
         * ArrayIndexOutOfBoundsException.
         */
        private static Memory getMemory(ClientReqSession session) {
            long[] memoryArray;
            if (session.getAttribute("memUsed") != null && ((long[]) session.getAttribute("memUsed")).length > 0) {
                memoryArray = (long[]) session.getAttribute("memUsed");
            } else {
                memoryArray = new long[]{-1L, -1L};
            }
            return new Memory(memoryArray);
        }

        /**
         * Returns the host alone when it equals the address, otherwise "host (addr)". With no
         * remoteHost attribute it returns the text "null", not a null reference.
         */
        private static String formatAddress(ClientReqSession session) {
            String host = (String) session.getAttribute("remoteHost");
            String addr = (String) session.getAttribute("remoteAddr");
            if (host == null) {
                return "null";
            }
            return host.equals(addr) ? host : host + " (" + addr + ")";
        }

        /**
         * Returns null when no timezone attribute is set. The hour is the raw offset divided by
         * 3600000, truncated toward zero, and the minutes are what remains of the offset's
         * absolute value. For example, -19800000 ms gives an hour of -5 and minutes of (19800000 -
         * 18000000) / 60000 = 30, so the result is "GMT-5:30" after an ID left-justified to 18
         * characters. Daylight saving is ignored because only the raw offset is read.
         */
        private static String formatTimezone(ClientReqSession session) {
            String timezone = null;
            TimeZone tz = (TimeZone) session.getAttribute("timezone");
            if (tz != null) {
                int offset = tz.getRawOffset() / (1000 * 60 * 60);
                int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * (1000 * 60 * 60))) / (1000 * 60);
                timezone = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);
            }
            return timezone;
        }
    }

    /**
     * The array form takes used from element 0 and max from element 1.
     */
    private record Memory(long used, long max) {
        Memory(long[] arr) {
            this(arr[0], arr[1]);
        }
    }
}
