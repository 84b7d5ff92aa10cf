/*
 * Serves redundancy status to status pages and lets users with config access force a configuration
 * resync or a failover on the peer. The read handlers report the redundancy manager's current
 * state, recent redundancy and system log events, and sync queue history with the queue limits.
 * The two action handlers store the request time as an HTTP session attribute, and failover also
 * stores its target direction. isSyncPending and failoverIsPending read these back, so a repeat
 * request within the time window, or the status poll in getStatus, sees the action as pending
 * instead of sending it again. Because this state lives in the session, each browser session sees
 * only its own pending actions.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.codahale.metrics.Gauge;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.metrics.Datapoint;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.metro.api.ServerId;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedundancyRoutes {
    /**
     * Session attribute keys for the pending-failover check: when the last failover request was
     * sent, and whether it asked for the Active level.
     */
    private static final String SA_RESPONSIBILITY_REQ_TS = "responsibilityReqTS";
    private static final String SA_RESPONSIBILITY_REQ_TOACTIVE = "responsibilityReqToActive";
    /**
     * Window in milliseconds during which a sent failover request still counts as pending.
     */
    private static final int RESPONSIBILITY_REQ_TIMEOUT_MS = 30000;
    private static final int SYNC_REQ_TIMEOUT_MS = 60000;
    /**
     * Session attribute key holding the Date of the last forced resync, which isSyncPending reads.
     */
    public static final String SA_SYNC_REQ_TS = "syncReqTS";
    private static final String PING_CHART = "pingChart";
    private static final String QUEUE_LEN_CHART = "queueChart";
    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.Status.RedundancyRoutes");

    /**
     * The three read routes need status-section access. The two gwaction routes are POST-only and
     * chain restrictions for both the status and config sections.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/redundancy").handler(this::getStatus)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION).mount();

        routes.newRoute("/redundancy/events/:timestamp/:limit").handler(this::getEvents)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION).mount();

        routes.newRoute("/redundancy/charts").handler(this::getCharts)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION).mount();

        routes.newRoute("/redundancy/gwaction/resync").handler(this::forceResync)
                .type("application/json").restrict(WicketAccessControl.STATUS_SECTION)
                .restrict(WicketAccessControl.CONFIG_SECTION).method(HttpMethod.POST).mount();

        routes.newRoute("/redundancy/gwaction/failover").handler(this::forceFailover)
                .type("application/json").restrict(WicketAccessControl.STATUS_SECTION)
                .restrict(WicketAccessControl.CONFIG_SECTION).method(HttpMethod.POST).mount();
    }

    /**
     * Skips the sync and answers resync_state pending when one is still pending for this session.
     * Otherwise it stamps the session before calling forceConfigurationSync, so a request that
     * arrives while that call runs already finds the sync pending.
     */
    private JSONObject forceResync(RequestContext req, HttpServletResponse res) throws JSONException {
        log.trace("Force Resync requested.  Beginning resync request.");
        JSONObject jOb = new JSONObject();
        if (!isSyncPending(req)) {
            log.trace("Sync not currently determined to be pending.  Initiating new Resync.");

            HttpSession sess = req.getRequest().getSession();
            RedundancyManager rm = req.getGatewayContext().getRedundancyManager();
            sess.setAttribute(SA_SYNC_REQ_TS, new Date());
            rm.forceConfigurationSync();
            jOb.put("resync_state", "started");
            log.trace("Forced configuration resync command has been completed.");
        } else {
            log.trace("Resync was detected to be in pending state.  Forced resync was not initiated at this time.");
            jOb.put("resync_state", "pending");
        }
        return jOb;
    }

    private JSONObject forceFailover(RequestContext req, HttpServletResponse res) throws JSONException {
        log.debugf("Forced failover request initiated at '%s'.", System.currentTimeMillis());
        JSONObject jOb = new JSONObject();
        HttpSession sess = req.getRequest().getSession();
        RedundancyManager rm = req.getGatewayContext().getRedundancyManager();
        // The level asked of the peer is Active when this gateway is Active, and Cold in every
        // other case.
        ActivityLevel toRequest = rm.getCurrentState().getActivityLevel() == ActivityLevel.Active ? ActivityLevel.Active : ActivityLevel.Cold;
        log.tracef("Activity level of '%s' requested.  Current activity level of system is '%s'", toRequest.toString(),
                rm.getCurrentState().getActivityLevel());
        if (!failoverIsPending(req, rm.getCurrentState().getActivityLevel())) {
            log.tracef("No pending failover has been detected for activity level.  Sending request to peer with target activity level '%s'", toRequest.toString());

            // The timestamp and requested direction are stored before the peer request goes out,
            // so that failoverIsPending can compare later requests against them.
            sess.setAttribute(SA_RESPONSIBILITY_REQ_TS, new Date());
            sess.setAttribute(SA_RESPONSIBILITY_REQ_TOACTIVE, toRequest == ActivityLevel.Active);
            rm.requestPeerActivityLevel(toRequest);
            jOb.put("force_failover", "started");
            log.tracef("Failover request successfully sent to peer.");
        } else {
            log.tracef("Failover request was detected as pending, no command has been sent to peer.");
            jOb.put("force_failover", "pending");
        }
        return jOb;
    }

    /**
     * A sync counts as pending only within 60 seconds of the session's last forced resync. For the
     * first 5 seconds it is pending unconditionally, and after that only while the peer reports
     * ProjectState.OutOfDate. Example: 3 s after the request it is pending whatever the peer
     * state, at 20 s only if the peer is OutOfDate, and at 70 s never. With no stored timestamp,
     * as in a new session, nothing is pending.
     */
    private boolean isSyncPending(RequestContext req) {
        HttpSession sess = req.getRequest().getSession();
        Date reqTime = (Date)sess.getAttribute(SA_SYNC_REQ_TS);
        // With no peer status, the project state is null, so after the first 5 seconds the sync is
        // reported as not pending.
        PeerStatus pcs = req.getGatewayContext().getRedundancyManager().getPeerConnectionStatus();
        ProjectState ps = pcs == null ? null : pcs.getProjectState();
        log.tracef("Forced Sync request time: '%s', current system time: '%s'", reqTime == null ? "null" : reqTime.getTime(), System.currentTimeMillis());
        boolean isSyncing = reqTime != null && System.currentTimeMillis() - reqTime.getTime() < 60000L &&
                (ps == ProjectState.OutOfDate || System.currentTimeMillis() - reqTime.getTime() < 5000L);
        log.tracef("Attempted to detect existence of pending forced Sync with redundant peer.  Found sync pending='%s' ", isSyncing);
        return isSyncing;
    }

    /**
     * Pending needs three things: a stored request time and direction from this session, a request
     * younger than RESPONSIBILITY_REQ_TIMEOUT_MS, and a current level that still matches the
     * stored direction.
     */
    private boolean failoverIsPending(RequestContext req, ActivityLevel currentLvl) {
        log.trace("Attempting to detect existance of pending redundancy failover.");
        HttpSession sess = req.getRequest().getSession();
        Date reqTime = (Date)sess.getAttribute(SA_RESPONSIBILITY_REQ_TS);
        Boolean otherToActive = (Boolean)sess.getAttribute(SA_RESPONSIBILITY_REQ_TOACTIVE);
        boolean isPending = false;

        log.tracef("Failover detection occuring with Request time: '%s', current system time: '%s'.  Session attribute contains '%s'='%s'. " +
                "Timeout duration specified: '%s'.  Current activity level of '%s'",
                reqTime == null ? "null" : reqTime.getTime(), System.currentTimeMillis(),
                SA_RESPONSIBILITY_REQ_TOACTIVE, otherToActive, RESPONSIBILITY_REQ_TIMEOUT_MS, currentLvl);
        if (reqTime != null && otherToActive != null &&
                System.currentTimeMillis() - reqTime.getTime() < RESPONSIBILITY_REQ_TIMEOUT_MS) {
            // True while "currently Active" equals the stored flag. Example: a gateway at Active
            // sent a request with the flag true. It stays pending while the local level is Active,
            // and stops being pending once the level is not Active or after 30 seconds.
            isPending = (currentLvl == ActivityLevel.Active) == otherToActive.booleanValue();
        }
        log.debugf("Redundancy failover pending='%s' status.", isPending ? "true" : "false");
        return isPending;
    }

    /**
     * Reads state from the global IgnitionGateway instance rather than from the request's context.
     * The project state is localized with the JVM default locale.
     */
    private JSONObject getStatus(RequestContext request, HttpServletResponse response) throws JSONException, IOException {
        JSONObject ret = new JSONObject();
        RedundancyManager mgr = IgnitionGateway.get().getRedundancyManager();

        RedundancyState state = mgr.getCurrentState();
        ret.put("role", state.getRole());
        ret.put("project_state", state.getProjState().toString(Locale.getDefault()));
        ret.put("activity_level", state.getActivityLevel());
        ret.put("local_id", mgr.getLocalAddress());
        // A null getPeerConnectionStatus is reported as not connected, as isSyncPending also allows
        // for that case.
        PeerStatus peerStatus = mgr.getPeerConnectionStatus();
        ret.put("peer_connected", peerStatus != null && peerStatus.isConnected());
        ServerId peerAddress = mgr.getPeerAddress();
        // A missing peer address becomes null, and JSONObject.put with a null value removes the
        // key, so peer_id is then absent from the response.
        String peerStr = peerAddress != null ? peerAddress.toDescriptiveString() : null;
        ret.put("peer_id", peerStr);

        // Pending flags are reported only to users with config access, and only when true;
        // otherwise the keys are left out rather than set to false.
        boolean hasAccess = WicketAccessControl.CONFIG_SECTION.canAccess(request);
        ret.put("has_config_access", hasAccess);
        if (hasAccess) {
            if (isSyncPending(request)) {
                ret.put("sync_pending", true);
            }
            if (failoverIsPending(request, state.getActivityLevel())) {
                ret.put("failover_pending", true);
            }
        }

        response.addHeader("Cache-Control", "no-cache");
        return ret;
    }

    /**
     * Path parameters feed a log query over the redundancy and system-event sources. A timestamp
     * that is missing or not all digits falls back to the fixed default; negative and decimal
     * values fail isNumeric, so they fall back too. A missing limit becomes 0, which is passed
     * straight to limitTo.
     */
    private JSONObject getEvents(RequestContext request, HttpServletResponse response) throws JSONException, IOException {
        Long lastTime = Optional.ofNullable(request.getParameter("timestamp"))
                .filter(StringUtils::isNumeric)
                .map(TypeUtilities::toLong)
                .orElse(0x5265c00L);
        Integer limit = Optional.ofNullable(request.getParameter("limit"))
                .map(TypeUtilities::toInteger)
                .orElse(0);
        LogQueryConfig filter = LogQueryConfig.newBuilder()
                .eventsForSystems(new String[] {"redundancy", "GatewayContextImpl.systemEvent"})
                .newerThan(lastTime.longValue())
                .limitTo(limit.intValue())
                .build();

        // A null event list yields an empty events array; otherwise each event is converted with
        // toJson.
        List<LogEvent> evts = IgnitionGateway.get().getLoggingManager().queryLogEvents(filter).getEvents();
        JSONArray jsonEvents = new JSONArray();
        if (evts != null) {
            for (LogEvent e : evts) {
                jsonEvents.put(toJson(e));
            }
        }
        response.addHeader("Cache-Control", "no-cache");
        JSONObject r = new JSONObject();
        r.put("events", jsonEvents);
        return r;
    }

    /**
     * Casts the request's context to IgnitionGateway for queryMetricHistory. Each queue series is
     * paired with the current value of its matching _max gauge, reported as 0.0 when that gauge is
     * not registered.
     */
    private JSONObject getCharts(RequestContext request, HttpServletResponse response) throws JSONException, IOException {
        IgnitionGateway context = (IgnitionGateway)request.getGatewayContext();
        JSONObject ret = new JSONObject();

        JSONArray configUpdates = queryMetricHistory(context, "redundancy.sync.queue");
        ret.put("configUpdates", configUpdates);

        Map<String, Gauge> gauges = context.getMetricRegistry().getGauges((name, metric) -> {
            return "redundancy.sync.queue_max".equals(name);
        });
        Gauge<Double> gauge = gauges.get("redundancy.sync.queue_max");
        ret.put("configMaxAllowed", gauge != null ? gauge.getValue().doubleValue() : 0.0);

        JSONArray runtimeUpdates = queryMetricHistory(context, "redundancy.sync.rt_queue");
        ret.put("runtimeUpdates", runtimeUpdates);
        gauges = context.getMetricRegistry().getGauges((name, metric) -> {
            return "redundancy.sync.rt_queue_max".equals(name);
        });
        gauge = gauges.get("redundancy.sync.rt_queue_max");
        ret.put("runtimeMaxAllowed", gauge != null ? gauge.getValue().doubleValue() : 0.0);

        return ret;
    }

    /**
     * Loads every stored datapoint for the metric id. An SQLException is rethrown as a
     * JSONException carrying the id and the cause message. Each datapoint becomes a JSONObject
     * built from its public getters by org.json's bean constructor.
     */
    protected JSONArray queryMetricHistory(IgnitionGateway context, String id) throws JSONException {
        JSONArray entries = new JSONArray();

        List<Datapoint> datapoints = null;
        try {
            datapoints = context.getMetricHistoryManager().historyAll(id);
        } catch (SQLException e) {
            throw new JSONException(String.format("Could not retrieve metric history for %s: %s", id, e.getMessage()));
        }

        if (datapoints != null) {
            for (Datapoint datapoint : datapoints) {
                JSONObject tempData = new JSONObject(datapoint);
                entries.put(tempData);
            }
        }
        return entries;
    }

    /**
     * Maps a log event to description, status and timestamp, converting the log level through
     * LoggingRoutes.eventLevelToStatusLevel.
     */
    protected JSONObject toJson(LogEvent event) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("description", event.getMessage());
        ret.put("status", LoggingRoutes.eventLevelToStatusLevel(event.getLevel()));
        ret.put("timestamp", event.getTimestamp());
        return ret;
    }
}
