/*
 * Exposes the redundancy system's status, configuration, per-provider sync metrics, log events and
 * two operator actions (resync and failover) as HTTP data routes mounted on a RouteGroup. mount
 * registers each route with its handler, permission level and OpenAPI description. The handlers
 * read from the gateway's RedundancyManager and return records or JsonObjects that Gson renders.
 * The resync and failover actions store their request time in the caller's HTTP session, and the
 * status handler reads those same attributes to report whether either action is still pending, so
 * pending state is kept per session rather than per gateway. Configuration writes are validated
 * before they are applied, and failures are written to the response as validation errors.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.settings.BasicRedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.web.session.WebUiSession;
import com.garvozo.metro.api.ServerId;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The only state that outlives a request is held in session attributes keyed by the SA_ constants;
 * the class itself keeps nothing but its logger.
 */
public class RedundancyRoutes {

    /**
     * Tag attached to every route's OpenAPI entry so the seven routes are grouped together in the
     * generated docs.
     */
    public static final String API_GROUP = "redundancy";

    /**
     * A single Gson instance both renders handler results and parses the request body in
     * updateConfig.
     */
    private static final Gson GSON = new Gson();

    /**
     * Session attribute key for the Date of this session's last failover request, read back by
     * failoverIsPending.
     */
    private static final String SA_RESPONSIBILITY_REQ_TS = "responsibilityReqTS";

    /**
     * Session attribute key for a Boolean that is true when the last failover asked the peer to go
     * Active and false when it asked for Cold.
     */
    private static final String SA_RESPONSIBILITY_REQ_TOACTIVE = "responsibilityReqToActive";

    /**
     * A failover request older than 30 000 ms is no longer treated as pending, whatever the local
     * activity level is.
     */
    private static final int RESPONSIBILITY_REQ_TIMEOUT_MS = 30 * 1000; //30 seconds

    /**
     * A forced resync can count as pending for at most 60 000 ms; isSyncPending also applies a
     * fixed 5000 ms grace period inside this window.
     */
    private static final int SYNC_REQ_TIMEOUT_MS = 60 * 1000; //60 seconds

    /**
     * Session attribute key for the Date of this session's last forced resync; it is public, so
     * other code can read the same attribute.
     */
    public static final String SA_SYNC_REQ_TS = "syncReqTS";

    /**
     * Project-state string returned by calculateOverallSyncStatus when a provider reports a
     * non-blank last sync error; unlike the other states, it is not localized.
     */
    public static final String SYNC_ERROR = "SyncError";

    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.Status.RedundancyRoutes");

    /**
     * Registers seven routes. Two of them share the /redundancy/config path and are told apart by
     * the PUT method on the update route. The config update, resync and failover routes require
     * WRITE permission, and the rest require READ. Every route is marked nocache.
     */
    @SuppressWarnings("unchecked")
    public void mount(RouteGroup routes) {
        // The response schema is derived from RedundancyStatusRecord, whose components are exactly
        // what getStatus fills in.
        routes.newRoute("/redundancy")
            .handler(this::getStatus)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .nocache()
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Status")
                .description("Information on the current status of the redundancy system.")
                .response(200, "Redundancy status returned successfully.",
                    "application/json", SchemaUtil.fromType(RedundancyStatusRecord.class))
            )
            .mount();

        // Returns whatever object RedundancyManager.getSettings gives, as rendered by Gson; the
        // documented schema is BasicRedundancySettings.
        routes.newRoute("/redundancy/config")
            .handler(this::getConfig)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .nocache()
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Get Redundancy Config")
                .description("The configuration of the redundancy system. Note that the "
                    + "gatewayNetworkSetup section only applies to the redundant backup.")
                .response(200, "Redundancy config returned successfully.",
                    "application/json", SchemaUtil.fromType(BasicRedundancySettings.class))
            )
            .mount();

        // The body is parsed as BasicRedundancySettings, the same type documented as the GET
        // response, so a client can edit the fetched config and send it back.
        routes.newRoute("/redundancy/config")
            .handler(this::updateConfig)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.PUT)
            .nocache()
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Update Redundancy Config")
                .description("Updates the configuration of the redundancy system.")
                .requestBody("A json object containing the new redundancy configuration", true, "application/json",
                    SchemaUtil.fromType(BasicRedundancySettings.class))
                .response(200, "Redundancy config updated successfully.")
                .response(422, "Redundancy config update failed due to validation errors.")
            )
            .mount();

        // Items come from getRedundantProviderMetrics, one per provider key in the manager's
        // metrics map; the three search fields named here are components of
        // RedundancyMetricsRecord.
        routes.newRoute("/redundancy/providers")
            .itemListHandler(this::getRedundantProviderMetrics)
            .itemSerializer(GSON)
            .searchFields(new String[] {"name", "friendlyName", "lastPullTimestamp"})
            .itemSchema(SchemaUtil.fromType(RedundancyMetricsRecord.class))
            .requirePermission(PermissionType.READ)
            .nocache()
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Redundancy Provider Metrics")
                .description("Information on all the Redundancy Providers this Ignition Gateway knows about.")
                .response(200, "Redundancy Provider data returned successfully.")
            )
            .mount();

        // The item schema is built by hand to mirror the LogEvent fields, with properties
        // described as an object that carries a redundant-provider string. The explicit Consumer
        // cast gives the lambda a target type so the nested-schema overload of property is chosen.
        // The timestamp query parameter is read in getEvents.
        routes.newRoute("/redundancy/events")
            .itemListHandler(this::getEvents)
            .ignoredFields("timestamp")
            .itemSerializer(GSON)
            .searchFields("timestamp", "loggerName", "level", "message", "marker", "sourceLocation", "properties")
            .itemSchema(SchemaUtil.builder()
                .property("timestamp", JsonType.NUMBER)
                .property("loggerName", JsonType.STRING)
                .property("level", JsonType.STRING)
                .property("message", JsonType.STRING)
                .property("marker", JsonType.STRING)
                .property("sourceLocation", JsonType.STRING)
                .property("properties", (Consumer<SchemaUtil.Builder>) sub -> sub
                    .type(JsonType.OBJECT)
                    .property("redundant-provider", JsonType.STRING)
                )
                .build()
            )
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Log Events")
                .description("Returns log events from the redundancy system.")
                .response(200, "Redundancy log events returned successfully.")
                .queryParameter("timestamp", "Return all logs since this timestamp (in epoch millis).", false,
                    JsonType.NUMBER, JsonUtilities.asJsonObject("timestamp", 1716497361211L)))
            .nocache()
            .mount();

        // Both action routes reply with one string property, started or pending, set by
        // forceResync or forceFailover respectively.
        routes.newRoute("/redundancy/gwaction/resync")
            .handler(this::forceResync)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Re-Sync Configuration")
                .description("Makes a request to force the re-synchronization of redundant nodes.")
                .response(200, "Re-Sync request made successfully",
                    "application/json",  SchemaUtil.builder()
                        .property("resync_state", JsonType.STRING)
                        .build()
                )
            )
            .nocache()
            .mount();
        routes.newRoute("/redundancy/gwaction/failover")
            .handler(this::forceFailover)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Force Failover")
                .description("Forces redundant configuration to failover to the backup node.")
                .response(200, "Failover request made successfully.",
                    "application/json",  SchemaUtil.builder()
                        .property("force_failover", JsonType.STRING)
                        .build()
                )
            )
            .nocache()
            .mount();
    }

    /**
     * Starts a forced configuration sync unless this session already has one pending, so repeated
     * POSTs inside the pending window do not trigger repeated syncs.
     */
    private JsonObject forceResync(RequestContext req, HttpServletResponse res) {
        log.trace("Force Resync requested.  Beginning resync request.");
        JsonObject response = new JsonObject();

        if (!isSyncPending(req)) {
            log.trace("Sync not currently determined to be pending.  Initiating new Resync.");
            HttpSession sess = req.getRequest().getSession();
            RedundancyManager rm = req.getGatewayContext().getRedundancyManager();
            // The timestamp is stored before the sync is forced so that the next isSyncPending
            // call sees it; for example, a second POST two seconds later returns pending because
            // of the 5000 ms grace period.
            sess.setAttribute(SA_SYNC_REQ_TS, new Date());
            rm.forceConfigurationSync();
            response.addProperty("resync_state", "started");
            log.trace("Forced configuration resync command has been completed.");
        } else {
            log.trace("Resync was detected to be in pending state.  Forced resync was not initiated at this time.");
            response.addProperty("resync_state", "pending");
        }
        return response;
    }

    /**
     * Asks the peer to change activity level and records the request in the session so later calls
     * can detect it as pending.
     */
    private JsonObject forceFailover(RequestContext req, HttpServletResponse res) {
        log.debugf("Forced failover request initiated at '%s'.", System.currentTimeMillis());
        JsonObject response = new JsonObject();
        HttpSession sess = req.getRequest().getSession();
        RedundancyManager rm = req.getGatewayContext().getRedundancyManager();
        // When the local node is Active, the peer is asked to become Active; for any other local
        // level (for example Warm or Cold), the peer is asked to become Cold. failoverIsPending
        // then waits for the local level to move into or out of Active.
        ActivityLevel toRequest = rm.getCurrentState().getActivityLevel() == ActivityLevel.Active
            ? ActivityLevel.Active
            : ActivityLevel.Cold;
        log.tracef("Activity level of '%s' requested.  Current activity level of system is '%s'", toRequest.toString(),
            rm.getCurrentState().getActivityLevel());
        // only send a new request if no failover request is pending
        if (!failoverIsPending(req, rm.getCurrentState().getActivityLevel())) {
            log.tracef("No pending failover has been detected for activity level.  Sending request to peer with target activity level '%s'",
                toRequest.toString());
            // Both attributes are written before the request is sent. failoverIsPending needs both
            // the Date and the Boolean and treats the request as finished if either is missing.
            sess.setAttribute(SA_RESPONSIBILITY_REQ_TS, new Date());
            sess.setAttribute(SA_RESPONSIBILITY_REQ_TOACTIVE, toRequest == ActivityLevel.Active);
            rm.requestPeerActivityLevel(toRequest);
            response.addProperty("force_failover", "started");
            log.tracef("Failover request successfully sent to peer.");
        } else {
            log.tracef("Failover request was detected as pending, no command has been sent to peer.");
            response.addProperty("force_failover", "pending");
        }
        return response;
    }

    /**
     * getSession() with no argument creates a session when none exists, so this check, which
     * getStatus also calls, can start one for the caller.
     */
    private boolean isSyncPending(RequestContext req) {
        HttpSession sess = req.getRequest().getSession();
        Date reqTime = (Date) sess.getAttribute(SA_SYNC_REQ_TS);
        RedundancyManager rm = req.getGatewayContext().getRedundancyManager();
        PeerStatus pcs = rm.getPeerConnectionStatus();
        // A null peer status leaves ps null, which never equals OutOfDate, so then only the 5000
        // ms grace period can keep a sync pending.
        ProjectState ps = pcs == null ? null : pcs.getProjectState();

        log.tracef("Forced Sync request time: '%s', current system time: '%s'",
            reqTime == null ? "null" : reqTime.getTime(), System.currentTimeMillis());
        // Pending requires a stored request younger than 60 000 ms, and then either the peer's
        // project state still being OutOfDate or the request being younger than 5000 ms. For
        // example: 3 s after the request it is pending whatever the state; at 20 s with the peer
        // OutOfDate it is pending; at 20 s with the peer Good it is not; at 61 s it is never
        // pending.
        boolean isSyncing = reqTime != null
            && (System.currentTimeMillis() - reqTime.getTime()) < SYNC_REQ_TIMEOUT_MS
            && (ps == ProjectState.OutOfDate
                || (System.currentTimeMillis() - reqTime.getTime() < 5000));

        log.tracef("Attempted to detect existence of pending forced Sync with redundant peer.  Found sync pending='%s' ", isSyncing);
        return isSyncing;
    }

    /**
     * The caller passes in currentLvl, so forceFailover and getStatus each judge against the level
     * they already read. The method returns false whenever no request is stored in this session.
     */
    private boolean failoverIsPending(RequestContext req, ActivityLevel currentLvl) {
        log.trace("Attempting to detect existance of pending redundancy failover.");
        HttpSession sess = req.getRequest().getSession();
        Date reqTime = (Date) sess.getAttribute(SA_RESPONSIBILITY_REQ_TS);
        Boolean otherToActive = (Boolean) sess.getAttribute(SA_RESPONSIBILITY_REQ_TOACTIVE);
        boolean isPending = false;
        log.tracef("Failover detection occuring with Request time: '%s', current system time: '%s'.  Session attribute contains '%s'='%s'. Timeout duration specified: '%s'.  Current activity level of '%s'",
            reqTime == null ? "null" : reqTime.getTime(), System.currentTimeMillis(),
            SA_RESPONSIBILITY_REQ_TOACTIVE, otherToActive, RESPONSIBILITY_REQ_TIMEOUT_MS, currentLvl);
        // The assignment inside parses as (currentLvl == Active) == otherToActive, with the
        // Boolean unboxed. For example, if the local node is Active and the peer was asked to go
        // Active, the request stays pending while the local node is Active and clears once it
        // leaves. If the local node is Cold and the peer was asked to go Cold, it stays pending
        // until the local node becomes Active.
        if (reqTime != null
            && otherToActive != null
            && (System.currentTimeMillis() - reqTime.getTime()) < RESPONSIBILITY_REQ_TIMEOUT_MS) {
            // still pending until the local node has switched into or out of Active
            isPending = currentLvl == ActivityLevel.Active == otherToActive;
        }
        log.debugf("Redundancy failover pending='%s' status.", isPending ? "true" : "false");
        return isPending;
    }

    @SuppressWarnings("TypeMayBeWeakened")
    private RedundancyStatusRecord getStatus(RequestContext request, HttpServletResponse response) {
        RedundancyStatusRecord.Builder recordBuilder = new RedundancyStatusRecord.Builder();
        RedundancyManager mgr = IgnitionGateway.get().getRedundancyManager();
        RedundancyState state = mgr.getCurrentState();
        recordBuilder.role(state.getRole().toString());
        // The connection state is read here for the sync calculation and read again separately
        // below for the record's peerConnected field.
        boolean peerConnected = mgr.getPeerConnectionStatus().isConnected();
        // Reports only the overall state; per-provider detail comes from the providers route.
        recordBuilder.projectState(calculateOverallSyncStatus(state, peerConnected));
        recordBuilder.activityLevel(state.getActivityLevel().toString());
        recordBuilder.localId(mgr.getLocalAddress());
        recordBuilder.peerConnected(mgr.getPeerConnectionStatus().isConnected());
        ServerId peerAddress = mgr.getPeerAddress();
        // The peer id is null when no peer address is known.
        String peerStr = peerAddress != null ? peerAddress.toDescriptiveString() : null;
        recordBuilder.peerId(peerStr);
        // Write access through any one of the three strategies (web session, API token or security
        // zone) is enough.
        boolean hasAccess = WebUiSession.SESSION_WRITE.canAccess(request) == RouteAccess.GRANTED
            || ApiTokenManager.TOKEN_WRITE.canAccess(request) == RouteAccess.GRANTED
            || SecurityZoneAccessControlStrategy.ZONE_WRITE.canAccess(request) == RouteAccess.GRANTED;
        recordBuilder.hasConfigAccess(hasAccess);
        // The pending flags are only computed for callers with config access; for all other
        // callers they keep the builder's default of false.
        if(hasAccess){
            if(isSyncPending(request)){
                recordBuilder.syncPending(true);
            }
            if(failoverIsPending(request, state.getActivityLevel())){
                recordBuilder.failoverPending(true);
            }

        }
        // Uptime is the number of milliseconds from activeSince to now, so an activeSince 90 s ago
        // gives 90000. An activeSince equal to or later than now yields -1 instead.
        LocalDateTime activeSince = state.getActiveSince();
        if(activeSince.isBefore(LocalDateTime.now())){
            recordBuilder.uptime(activeSince.until(LocalDateTime.now(), ChronoUnit.MILLIS));
        }else {
            recordBuilder.uptime(-1L);
        }
        // Taken from the peer connection status as is; this class does no conversion on it.
        recordBuilder.lastSyncTimestamp(mgr.getPeerConnectionStatus().getLastSyncTimestamp());
        return recordBuilder.build();
    }

    /**
     * Checks in order. A local project state other than Good is returned as that state's localized
     * text. Good with no peer connection is returned as Unknown. Good with a connected peer
     * becomes SyncError if any provider has a lastSyncError metric whose raw value is non-blank as
     * a string. Otherwise the result is Good.
     */
    private String calculateOverallSyncStatus(RedundancyState state, boolean peerConnected) {
        if (ProjectState.Good != state.getProjState()){
            return state.getProjState().toString(Locale.getDefault());
        }
        if(!peerConnected) {
            return ProjectState.Unknown.toString(Locale.getDefault());
        }
        // Metrics are read from the gateway-wide manager; an empty map finds no errors and leads
        // to Good.
        RedundancyManager mgr = IgnitionGateway.get().getRedundancyManager();
        Map<String, List<MetricValue>> map = mgr.getMetrics();
        boolean providerSyncErrorsPresent = false;
        for(List<MetricValue> providerMetrics : map.values()) {
            // findFirst only tests whether one matching metric exists, and the loop stops at the
            // first provider that has one.
            Optional<MetricValue> valueOpt = providerMetrics.stream()
                .filter(metric -> metric.getUnits() !=null &&
                    "redundancy.metrics.lastSyncError".equals(metric.getUnits().getKey()))
                .filter(metric -> metric.getRawValue() != null &&
                    StringUtils.isNotBlank(metric.getRawValue().toString()))
                .findFirst();
            if(valueOpt.isPresent()) {
                providerSyncErrorsPresent = true;
                break;
            }
        }
        if(providerSyncErrorsPresent) {
            return SYNC_ERROR;
        }
        return ProjectState.Good.toString(Locale.getDefault());
    }

    @SuppressWarnings("TypeMayBeWeakened")
    private RedundancySettings getConfig(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        return context.getRedundancyManager().getSettings();
    }

    @SuppressWarnings("SameReturnValue")
    private Void updateConfig(RequestContext request, HttpServletResponse response) throws IOException {
        GatewayContext context = request.getGatewayContext();
        // The whole body is read and mapped by the shared Gson instance before any validation
        // takes place.
        BasicRedundancySettings settings = GSON.fromJson(request.readBody(), BasicRedundancySettings.class);
        Optional<ValidationErrors> error = settings.validate(context);
        if (error.isPresent()) {
            ValidationErrors validationErrors = error.get();
            validationErrors.write(response);
        } else {
            try {
                context.getRedundancyManager().applySettings(settings);
            } catch (UnsupportedOperationException e) {
                ValidationErrors.Builder builder = ValidationErrors.newBuilder();
                builder.addMessage(e.getMessage());
                builder.build().write(response);
            }
        }

        return null;
    }

    /**
     * Produces one record per entry of the metrics map, named by its provider id and filled from
     * metrics whose unit key matches one of the known keys. Metrics with null units or
     * unrecognized keys are skipped. If two metrics share a key, the later one in the list wins
     * because each setter overwrites.
     */
    private List<RedundancyMetricsRecord> getRedundantProviderMetrics(
        RequestContext request, HttpServletResponse response
    ) {
        RedundancyManager mgr = IgnitionGateway.get().getRedundancyManager();
        // Read once per request so every provider row is judged against the same overall project
        // state.
        ProjectState syncState = mgr.getCurrentState().getProjState();
        List<RedundancyMetricsRecord> metricsRecords = new ArrayList<>();
        Map<String, List<MetricValue>> map = mgr.getMetrics();
        for (var entry : map.entrySet()) {
            String providerId = entry.getKey();
            List<MetricValue> metrics = entry.getValue();
            RedundancyMetricsRecord.Builder builder = new RedundancyMetricsRecord.Builder();
            for(MetricValue mv : metrics) {
                if(mv.getUnits() != null){
                    String key = mv.getUnits().getKey();
                    switch (key) {
                        case "redundancy.metrics.units.pendingUpdates" -> {
                            builder.pendingUpdates(mv.getRawValue());
                        }
                        case "redundancy.metrics.units.queuedUpdatesPerSec" -> {
                            // Rate values pass through getMaybeSmallValue so that tiny positive
                            // doubles are shown as 0.0.
                            Object queuedVal = getMaybeSmallValue(mv.getRawValue());
                            builder.queuedUpdatesPerSec(queuedVal);
                        }
                        case "redundancy.metrics.units.dispatchedUpdatesPerSec" -> {
                            Object dispatchedVal = getMaybeSmallValue(mv.getRawValue());
                            builder.dispatchedUpdatesPerSec(dispatchedVal);
                        }
                        // A positive value assignable to Long is replaced by the current time
                        // minus that value; for example, raw 1000 at current time 5000 becomes
                        // 4000. Zero, negative and non-Long values pass through unchanged.
                        case "redundancy.metrics.units.lastPullTimestamp" -> {
                            Object timestamp = mv.getRawValue();
                            if(TypeUtilities.isAssignable(Long.class, timestamp.getClass())){
                                Long longVal = TypeUtilities.toLong(timestamp);
                                if(longVal > 0L){
                                    timestamp = System.currentTimeMillis() - longVal;
                                }
                            }
                            builder.lastPullTimestamp(timestamp);
                        }
                        case "redundancy.metrics.units.lastPullDuration" -> {
                            builder.lastPullDuration(mv.getRawValue());
                        }
                        case "redundancy.metrics.units.lastApplyDuration" -> {
                            builder.lastApplyDuration(mv.getRawValue());
                        }
                        case "redundancy.metrics.lastSyncError" -> {
                            builder.lastSyncError((mv.getRawValue()));
                        }
                        case "redundancy.metrics.friendlyName" -> builder.friendlyName(mv.getRawValue());
                        default -> {
                            // ignore
                        }
                    }
                }
            }
            // Status stays UNKNOWN unless the peer is connected. When it is connected, a non-blank
            // lastSyncError gives SYNC ERROR; otherwise a Good overall project state gives GOOD,
            // and any other state leaves UNKNOWN.
            if(mgr.getPeerConnectionStatus().isConnected()) {
                if(builder.lastSyncError != null && StringUtils.isNotBlank(builder.lastSyncError.toString())) {
                    builder.status("SYNC ERROR");
                }  else if(ProjectState.Good == syncState) {
                    builder.status("GOOD");
                }
            }
            // The provider's map key becomes the row's name, which the route can also search on.
            builder.name(providerId);
            // Builder does not override hashCode, so this value is the identity hash of a builder
            // created fresh for each provider on each request; it is serialized as hashcode.
            builder.hashCodeVal(builder.hashCode());
            metricsRecords.add(builder.build());
        }
        return metricsRecords;
    }

    /**
     * Clamps tiny positive values to exactly 0.0. A Double strictly between 0 and 0.0001, such as
     * 0.00003, becomes 0.0, while 0.0001, 0, negative values and non-Double values are returned
     * unchanged.
     */
    private Object getMaybeSmallValue(Object val) {
        Object ret = val;
        if(TypeUtilities.isAssignable(Double.class, val.getClass())){
            Double dblVal = (Double) TypeUtilities.coerce(val, Double.class);
            if(dblVal > 0.0 && dblVal < 0.0001){
                ret = 0.0;
            }
        }
        return ret;
    }

    /**
     * The timestamp parameter is used only if StringUtils.isNumeric accepts it, and that accepts
     * digits only; a minus sign or a decimal point falls back to the default of 86 400 000.
     */
    private List<LogEvent> getEvents(RequestContext request, HttpServletResponse response) {
        Long lastTime = Optional.ofNullable(request.getParameter("timestamp"))
            .filter(StringUtils::isNumeric)
            .map(TypeUtilities::toLong)
            .orElse(24 * 60 * 60 * 1000L); // 1 day

        // Asks for events from the two named systems that are newer than the parameter plus one;
        // for example, timestamp=1716497361211 gives newerThan(1716497361212).
        LogQueryConfig filter = LogQueryConfig.newBuilder()
            .eventsForSystems("redundancy", "GatewayContextImpl.systemEvent")
            .newerThan(lastTime + 1L)
            .build();

        return IgnitionGateway.get().getLoggingManager().queryLogEvents(filter).getEvents();
    }

    /**
     * Immutable result of getStatus, which Gson serializes by component name; uptime is -1 when
     * activeSince is not in the past.
     */
    private record RedundancyStatusRecord(
        String role,
        String projectState,
        String activityLevel,
        String localId,
        boolean peerConnected,
        String peerId,
        boolean hasConfigAccess,
        boolean syncPending,
        boolean failoverPending,
        long uptime,
        long lastSyncTimestamp
    ) {
        /**
         * Fields start at the Java defaults (null, false, 0), so any setter that is not called
         * leaves that default in the built record. getStatus only ever sets the pending flags to
         * true.
         */
        @SuppressWarnings("UnusedReturnValue")
        public static class Builder {
            private String role;
            private String projectState;
            private String activityLevel;
            private String localId;
            private boolean peerConnected;
            private String peerId;
            private boolean hasConfigAccess;
            private boolean syncPending;
            private boolean failoverPending;
            private long uptime;
            private long lastSyncTimestamp;

            public Builder role(String role){
                this.role = role;
                return this;
            }
            public Builder projectState(String projectState){
                this.projectState = projectState;
                return this;
            }
            public Builder activityLevel(String activityLevel){
                this.activityLevel = activityLevel;
                return this;
            }
            public Builder localId(String localId){
                this.localId = localId;
                return this;
            }
            public Builder peerConnected(boolean peerConnected){
                this.peerConnected = peerConnected;
                return this;
            }
            public Builder peerId(String peerId){
                this.peerId = peerId;
                return this;
            }
            public Builder hasConfigAccess(boolean hasConfigAccess){
                this.hasConfigAccess = hasConfigAccess;
                return this;
            }
            public Builder syncPending(boolean syncPending){
                this.syncPending = syncPending;
                return this;
            }
            public Builder failoverPending(boolean failoverPending){
                this.failoverPending = failoverPending;
                return this;
            }
            public Builder uptime(long uptime) {
                this.uptime = uptime;
                return this;
            }
            public Builder lastSyncTimestamp(long lastSyncTime){
                this.lastSyncTimestamp = lastSyncTime;
                return this;
            }
            /**
             * Copies the current field values into a new record; calling it again after more
             * setters produces a separate record.
             */
            public RedundancyStatusRecord build(){
                return new RedundancyStatusRecord(
                    role,
                    projectState,
                    activityLevel,
                    localId,
                    peerConnected,
                    peerId,
                    hasConfigAccess,
                    syncPending,
                    failoverPending,
                    uptime,
                    lastSyncTimestamp
                );
            }
        }
    }

    /**
     * One row of the provider list. The metric-derived components are typed Object because raw
     * metric values can be of any type. name is the provider key, and status is one of UNKNOWN,
     * GOOD or SYNC ERROR.
     */
    private record RedundancyMetricsRecord(
        String name,
        Object friendlyName,
        Object pendingUpdates,
        Object queuedUpdatesPerSec,
        Object dispatchedUpdatesPerSec,
        Object lastPullTimestamp,
        Object lastPullDuration,
        Object lastApplyDuration,
        Object lastSyncError,
        String status,
        @SerializedName("hashcode") int hashCodeVal
    ) {

        /**
         * The accessor carries the same hashcode serialized name as the component, so both map to
         * one JSON key.
         */
        @SuppressWarnings("unused")
        @SerializedName("hashcode")
        public int hashCodeVal() {
            return hashCodeVal;
        }


        /**
         * Each call to getRedundantProviderMetrics uses a fresh instance per provider, so no
         * values leak from one row to the next.
         */
        @SuppressWarnings("UnusedReturnValue")
        public static class Builder {
            private String name;
            private Object friendlyName;
            private Object pendingUpdates;
            private Object queuedUpdatesPerSec;
            private Object dispatchedUpdatesPerSec;
            private Object lastPullTimestamp;
            private Object lastPullDuration;
            private Object lastApplyDuration;
            private Object lastSyncError;
            /**
             * UNKNOWN is kept whenever getRedundantProviderMetrics does not call status, for
             * example when the peer is disconnected.
             */
            private String status = "UNKNOWN";
            private int hashCodeVal;

            public Builder() {}
            public Builder name(String name){
                this.name = name;
                return this;
            }
            public Builder friendlyName(Object friendlyName){
                this.friendlyName = friendlyName;
                return this;
            }

            public Builder pendingUpdates(Object pendingUpdates){
                this.pendingUpdates = pendingUpdates;
                return this;
            }

            public Builder queuedUpdatesPerSec(Object queuedUpdatesPerSec){
                this.queuedUpdatesPerSec = queuedUpdatesPerSec;
                return this;
            }


            public Builder dispatchedUpdatesPerSec(Object dispatchedUpdatesPerSec){
                this.dispatchedUpdatesPerSec = dispatchedUpdatesPerSec;
                return this;
            }

            public Builder lastPullTimestamp(Object lastPullTimestamp){
                this.lastPullTimestamp = lastPullTimestamp;
                return this;
            }

            public Builder lastPullDuration(Object lastPullDuration){
                this.lastPullDuration = lastPullDuration;
                return this;
            }

            public Builder lastApplyDuration(Object lastApplyDuration){
                this.lastApplyDuration = lastApplyDuration;
                return this;
            }

            public Builder lastSyncError(Object lastSyncError){
                this.lastSyncError = lastSyncError;
                return this;
            }

            public Builder status(String status){
                this.status = status;
                return this;
            }

            public Builder hashCodeVal(int hashCodeVal){
                this.hashCodeVal = hashCodeVal;
                return this;
            }

            /**
             * Passes status and hashCodeVal through as set; no field is validated or defaulted
             * here, apart from the status default on the field.
             */
            public RedundancyMetricsRecord build(){
               return new RedundancyMetricsRecord(
                   name,
                   friendlyName,
                   pendingUpdates,
                   queuedUpdatesPerSec,
                   dispatchedUpdatesPerSec,
                   lastPullTimestamp,
                   lastPullDuration,
                   lastApplyDuration,
                   lastSyncError,
                   status,
                   hashCodeVal
               );
            }
        }
    }
}
