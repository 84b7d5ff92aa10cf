/*
 * Publishes designer session status as JSON: a list of sessions, one session's details, pruning a
 * dormant session, and the designer request timer. List and detail handlers wrap each session from
 * the gateway session manager in a DesignerSession snapshot, whose fields are computed once at
 * construction. Gson then serializes those fields by reflection. Pruning invalidates a session and
 * removes it from the manager, but only after it has gone quiet for more than ten seconds.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.web.components.react.TimerData;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DesignerRoutes {

    /**
     * Serializes the DesignerSession snapshots returned by the list and detail routes through
     * their renderers.
     */
    Gson gson;

    DesignerRoutes() {
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .create();
    }

    @SuppressWarnings("Convert2MethodRef")
    public void mount(RouteGroup routes) {
        routes.newRoute("/designers")
            .handler(this::getDesignerSessions)
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        routes.newRoute("/designer/:id")
            .handler(this::getDesignerSessionDetails)
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();

        // Same path as the detail route, told apart by the DELETE method. Pruning requires both
        // status and config access, while every read route needs status access alone.
        routes.newRoute("/designer/:id")
            .handler(this::pruneDesignerSession)
            .method(HttpMethod.DELETE)
            .type("application/json")
            .restrict(
                RouteAccessControl.requireAll(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION)
            )
            .mount();

        routes.newRoute("/designers/requests")
            .handler((req, res) ->
                getRequestMetric(req, "com.garvozo.ignition.gateway.servlets.Gateway.designer-requests")
            )
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();
    }

    /**
     * A name missing from the registry makes the map return null, which is passed to TimerData
     * unchanged.
     */
    private JSONObject getRequestMetric(RequestContext request, String timerName) throws JSONException {
        GatewayContext context = request.getGatewayContext();
        Map<String, Timer> timers = context.getMetricRegistry().getTimers();
        Timer timer = timers.get(timerName);
        return new TimerData(timer).toJson(true);
    }

    /**
     * Answers with a message in every case: pruned, not dormant, or not found. It never sets an
     * error status.
     */
    private JSONObject pruneDesignerSession(RequestContext request, HttpServletResponse response) throws JSONException {
        GatewayContext context = request.getGatewayContext();
        GatewaySessionManager gatewaySessionManager = context.getGatewaySessionManager();
        JSONObject ret = new JSONObject();

        String id = request.getParameter("id");
        ClientReqSession session = gatewaySessionManager.findSession(id);
        long now = System.currentTimeMillis();

        if (session != null) {
            // Dormant means more than 10000 ms since last access, so a session idle for 12000 ms
            // is pruned, and one idle for 8000 ms is kept.
            if (now - session.getLastAccessedTime() > 10000) {
                session.invalidate();
                ((GatewaySessionManagerImpl)gatewaySessionManager).remove((GWSession)session);
                ret.put("message", "Session pruned.");
            } else {
                ret.put("message", "Session not dormant.");
            }
        } else {
            ret.put("message", "Session not found");
        }
        return ret;
    }

    private List<DesignerSession> getDesignerSessions(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        GatewaySessionManager gatewaySessionManager = context.getGatewaySessionManager();
        List<ClientReqSession> sessions = gatewaySessionManager.findSessions(2);
        // Each session returned by findSessions is mapped to a fresh snapshot, which the renderer
        // then turns into a JSON array.
        return sessions.stream().map(session -> new DesignerSession(context, session)).collect(Collectors.toList());
    }

    private DesignerSession getDesignerSessionDetails(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        GatewaySessionManager gatewaySessionManager = context.getGatewaySessionManager();
        String id = request.getParameter("id");
        ClientReqSession session = gatewaySessionManager.findSession(id);
        if (session == null) {
            // Only the status is set, so the renderer still receives the null result.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        return new DesignerSession(context, session);
    }

    /**
     * Gson serializes these fields by reflection. sessionId is transient, so it is left out of the
     * JSON, and clients see only the public id.
     */
    private class DesignerSession {

        @SuppressWarnings("unused")
        private transient String sessionId;
        private String id;
        private String user;
        private long uptime;
        private long lastcomm;
        private long timeout;
        private long[] memused;
        private String project = "";
        private String address = "";
        private String timezone = "";

        private DesignerSession(GatewayContext context, ClientReqSession session) {

            // Taking the time once keeps uptime and lastcomm measured from the same instant.
            long now = System.currentTimeMillis();

            this.sessionId = session.getId();
            this.id = session.getPublicId();
            this.user = (String) session.getAttribute("userName");
            this.uptime = now - session.getCreationTime();
            this.lastcomm = now - session.getLastAccessedTime();
            this.timeout = session.getMaxInactiveInterval();
            this.memused = (long[]) session.getAttribute("memUsed");
            this.project = (String) session.getAttribute("projectName");

            String host = (String) session.getAttribute("remoteHost");
            String addr = (String) session.getAttribute("remoteAddr");

            // A null host gives the literal text "null". A host equal to the address appears
            // alone; otherwise the result is "host (addr)".
            this.address = (host == null) ? "null" : (host.equals(addr)) ? host : host + " (" + addr + ")";

            TimeZone tz = (TimeZone) session.getAttribute("timezone");

            if (tz != null) {
                // Integer division truncates the hours, and the remainder gives the minutes. For a
                // raw offset of 19800000 ms, offset is 5 and minutes is (19800000 - 18000000) /
                // 60000 = 30. That yields the id left-padded to 18 characters followed by
                // "[GMT+5:30]".
                int offset = tz.getRawOffset() / 3600000;
                int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * 3600000)) / 60000;

                this.timezone = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);
            }
        }
    }
}
