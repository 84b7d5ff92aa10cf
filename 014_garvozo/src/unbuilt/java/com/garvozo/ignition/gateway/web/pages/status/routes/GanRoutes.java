/*
 * Serves gateway-network status as JSON over HTTP routes, and lets callers cancel, pause or resume
 * a remote server's message queues. mount registers six routes; each handler reads the gateway
 * context from the request and pulls connection watchers, server statuses, queue statuses and
 * metrics from the network manager and the metric registry. The handlers build JsonObject trees,
 * and the read routes turn them into strings with the shared gson instance. getConnectionBasicInfo
 * is shared by the summary route and the single-connection route, so both report the same
 * connection fields. Queue actions find their queue through getQueue and return an empty object
 * whether or not it was found.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MessageQueueStatus;
import com.garvozo.metro.api.MessageStatistics;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.MessageStatTracker;
import com.garvozo.metro.impl.queues.AbstractQueue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.math3.util.Precision;

public class GanRoutes {

    private static final String INTENT_METER_REPL = "GanConnection.Intent.";

    /**
     * Turns the JsonObject trees built below into strings. The hierarchy adapters apply to any
     * Throwable, Timer or Snapshot, including subclasses, that reaches it.
     */
    Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
        .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .create();

    /**
     * Package private.
     */
    GanRoutes() {
    }

    /**
     * Every route uses requireAny, so a caller with either the status section or the config
     * section is allowed. Path placeholders such as ":serverId" are read back with
     * req.getParameter and passed to the handlers as plain strings.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/gan")
            .handler(this::getGanData)
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(
                WicketAccessControl.STATUS_SECTION,
                WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/gan/gatewayDetail/:serverId")
            .handler((req, res) -> getGanServerDetails(req, req.getParameter("serverId")))
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(
                WicketAccessControl.STATUS_SECTION,
                WicketAccessControl.CONFIG_SECTION))
            .mount();

        // The connection id travels with "|" in place of "/", because a raw slash would split it
        // into extra path segments; getConnectionDetails converts it back.
        routes.newRoute("/gan/connectionDetail/:connectionId/:systemName")
            .handler((req, res) -> getConnectionDetails(req, req.getParameter("connectionId"), req.getParameter("systemName")))
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(
                WicketAccessControl.STATUS_SECTION,
                WicketAccessControl.CONFIG_SECTION))
            .mount();

        // The three queue-action routes all answer with an empty JSON object, so the response
        // gives no sign of whether the queue existed.
        routes.newRoute("/gan/cancelQueueTasks/:serverId/:queueId")
            .handler((req, res) -> cancelQueueTasks(req, req.getParameter("serverId"), req.getParameter("queueId")))
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(
                WicketAccessControl.STATUS_SECTION,
                WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/gan/pauseQueue/:serverId/:queueId")
            .handler((req, res) -> pauseQueue(req, req.getParameter("serverId"), req.getParameter("queueId")))
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(
                WicketAccessControl.STATUS_SECTION,
                WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/gan/resumeQueue/:serverId/:queueId")
            .handler((req, res) -> resumeQueue(req, req.getParameter("serverId"), req.getParameter("queueId")))
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(
                WicketAccessControl.STATUS_SECTION,
                WicketAccessControl.CONFIG_SECTION))
            .mount();
    }
    
    /**
     * Builds {"connections": [...], "gateways": [...]}: one entry per available connection
     * watcher, and one per server status that has both throughput meters.
     */
    private String getGanData(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        MetricRegistry registry = context.getMetricRegistry();

        JsonObject ret = new JsonObject();
        JsonArray conns = new JsonArray();
        JsonArray gateways = new JsonArray();

        for (ConnectionWatcher cw : context.getGatewayAreaNetworkManager().getAvailableConnections()) {
            conns.add(getConnectionBasicInfo(context, cw));
        }

        // Filters the registry once by prefix, then each server's meters are found by exact name,
        // e.g. "GANConnection.Outgoing." followed by the server's encoded id.
        Map<String, Meter> meters = registry.getMeters((name, metric) -> name.startsWith("GANConnection.Incoming") ||
            name.startsWith("GANConnection.Outgoing"));
        for (ServerStatus s : context.getGatewayAreaNetworkManager().getServerStatus()) {
            Meter outgoing = meters.get(String.format("GANConnection.Outgoing.%s", s.getServerId().toEncodedString()));
            Meter incoming = meters.get(String.format("GANConnection.Incoming.%s", s.getServerId().toEncodedString()));

            // A server missing either meter is left out of "gateways" entirely rather than
            // reported with zero throughput.
            if (incoming == null || outgoing == null) {
                continue;
            }

            JsonObject gw = new JsonObject();
            ServerId sid = s.getServerId();
            gw.addProperty("serverId", sid.toEncodedString());
            gw.addProperty("name", sid.toDescriptiveString());
            gw.addProperty("outgoing_tp", outgoing.getOneMinuteRate());
            gw.addProperty("incoming_tp", incoming.getOneMinuteRate());
            // "route" is the system name of the connection the server is reached through, or JSON
            // null when the status has no connection id.
            gw.addProperty("route", s.getConnectionId() != null ? s.getConnectionId().getSystemName() : null);
            gw.addProperty("status", s.getState().toString());

            List<MessageQueue> queues = context.getGatewayAreaNetworkManager().getServer(sid).getAvailableQueues();
            // Totals across all of the server's queues, e.g. two queues with 3 and 5 pending tasks
            // give "pending" = 8; "active" sums the outstanding tasks the same way.
            int pending = queues.stream().mapToInt(queue -> queue.getStatus().getPendingTasks()).sum();
            int active = queues.stream().mapToInt(queue -> queue.getStatus().getOutstandingTasks()).sum();
            gw.addProperty("pending", pending);
            gw.addProperty("active", active);

            gateways.add(gw);
        }

        ret.add("connections", conns);
        ret.add("gateways", gateways);

        return gson.toJson(ret);
    }

    /**
     * Returns the server's descriptive name, one entry per message queue, and an "intents" array
     * of call statistics for the server id given in the path.
     */
    private String getGanServerDetails(RequestContext request, String serverIdStr) {

        GatewayContext context = request.getGatewayContext();
        ServerId serverId = ServerId.fromString(serverIdStr);
        JsonObject json = new JsonObject();

        JsonArray queueJson = new JsonArray();

        json.addProperty("name", serverId.toDescriptiveString());

        ServerInterface server = context.getGatewayAreaNetworkManager().getServer(serverId);
        List<MessageQueue> queues = server.getAvailableQueues();
        for (MessageQueue queue : queues) {
            JsonObject asJson = new JsonObject();
            MessageQueueStatus status = queue.getStatus();

            asJson.addProperty("displayName", status.getDisplayName());

            asJson.addProperty("priority", status.getPriority().name());
            asJson.addProperty("pending", status.getPendingTasks());
            asJson.addProperty("active", status.getOutstandingTasks());
            // Rounded to two decimals, e.g. 12.3456 becomes 12.35.
            asJson.addProperty("insertRate", Precision.round(status.getInsertRate(), 2));
            asJson.addProperty("queueId", status.getId());
            // Divided by 1e9 before output, e.g. an average of 2,500,000,000 becomes 2.5.
            asJson.addProperty("sendDuration", status.getAvgSendDuration() / 1.0e9);
            asJson.addProperty("total", status.getTotalCount());
            asJson.addProperty("paused", status.isPaused());

            queueJson.add(asJson);
        }

        json.add("queues", queueJson);

        JsonArray intentsJson = new JsonArray();
        // Outgoing statistics are added first and incoming ones after, all into the same array;
        // the "direction" field set by getStatAsJson tells them apart.
        server.getOutgoingCallStatistics().forEach(stat -> {
            JsonObject counterJson = getStatAsJson(stat, true);
            intentsJson.add(counterJson);
        });

        server.getIncomingCallStatistics().forEach(stat -> {
            JsonObject counterJson = getStatAsJson(stat, false);
            intentsJson.add(counterJson);
        });

        json.add("intents", intentsJson);

        return gson.toJson(json);
    }

    private String getConnectionDetails(RequestContext request, String internalId, String remoteName) {
        GatewayContext context = request.getGatewayContext();
        JsonObject json = new JsonObject();
        // Undoes the "|" substitution the route needs, so the id matches the form the watchers
        // use.
        internalId = internalId.replace("|", "/");
        RemoteSystemId remoteSystemId = RemoteSystemId.parse(internalId, remoteName);

        Optional<ConnectionWatcher> cwOpt = context.getGatewayAreaNetworkManager().getConnection(remoteSystemId);
        // When no watcher matches, the "connection" key is omitted and the response is just "{}".
        cwOpt.ifPresent(cw -> json.add("connection", getConnectionBasicInfo(context, cw)));

        return gson.toJson(json);
    }

    /**
     * Gathers one connection's identity, rates, addresses, timing, gauge values, recent log
     * events, fault count and in-flight messages into a single object.
     */
    private JsonObject getConnectionBasicInfo(GatewayContext context, ConnectionWatcher cw) {
        JsonObject cn = new JsonObject();
        Optional<Date> lastComm = cw.getLastCommTime();
        cn.addProperty("localUUID", cw.getLocalUUID());
        cn.addProperty("internalId", cw.getId().id);
        cn.addProperty("remoteId", cw.getRemoteId());
        cn.addProperty("name", cw.getId().getSystemName());
        cn.addProperty("direction", cw.getDirection().toString());
        // The rate properties are added only when present, so clients must treat "outgoing_rate"
        // and "incoming_rate" as optional.
        cw.getOutgoingOneMinRate().ifPresent(theRate -> cn.addProperty("outgoing_rate", theRate));
        cw.getIncomingOneMinRate().ifPresent(theRate -> cn.addProperty("incoming_rate", theRate));
        if (cw.getRemoteServerAddress() != null) {
            cn.addProperty("encodedServerId", cw.getRemoteServerAddress().toEncodedString());
            // A remote server with an Unspecified role is reported as "Independent"; any other
            // role is reported by its enum name.
            String role = cw.getRemoteServerAddress().getRole() == ServerId.Role.Unspecified ? "Independent" :
                cw.getRemoteServerAddress().getRole().name();
            cn.addProperty("redundant_role", role);
        }
        String networkAddr = "N/A";
        Optional<String>  optionalRemoteAddress = cw.getRemoteNetworkAddress();
        if (optionalRemoteAddress.isPresent()) {
            networkAddr = optionalRemoteAddress.get();
            // Removes every "/system" occurrence from the address; with no remote address the
            // value stays "N/A".
            networkAddr = networkAddr.replace("/system","");
        }
        cn.addProperty("networkAddr", networkAddr);
        // Sentinel values stand in for missing data: "lastcomm" is epoch milliseconds or 0,
        // "pingtime" is -1, and "sessionId" is 0.
        cn.addProperty("lastcomm", lastComm.isPresent() ? lastComm.get().getTime() : 0);
        cn.addProperty("pingtime", cw.getPingTime().orElse(-1L));
        cn.addProperty("status", cw.getStatus().toString());
        cn.addProperty("sessionId", cw.getSessionId().orElse(0));

        // "lastError" appears only when the state is Faulted or AccessDenied and an error was
        // recorded.
        if (cw.getState() == ConnectionEvent.ConnectStatus.Faulted ||
            cw.getState() == ConnectionEvent.ConnectStatus.AccessDenied) {
            Optional<ConnectionWatcher.ErrorInfo> optionalError = cw.getLastError();
            if (optionalError.isPresent()) {
                cn.addProperty("lastError", optionalError.get().errMsg);
            }
        }

        // Each gauge name ends with the connection's internal id, so the six lookups below select
        // this connection's values only.
        String pendingUploadsMetric = String.format("metro.metric.pendingUploads.%s", cw.getId().id);
        String pendingUploadsMaxMetric = String.format("metro.metric.pendingUploadsMax.%s", cw.getId().id);
        String pendingDownloadsMetric = String.format("metro.metric.pendingDownloads.%s", cw.getId().id);
        String pendingDownloadsMaxMetric = String.format("metro.metric.pendingDownloadsMax.%s", cw.getId().id);
        String waitingProcessingMetric = String.format("metro.metric.waitingProcessing.%s", cw.getId().id);
        String receivedProcessingMaxMetric = String.format("metro.metric.waitingProcessingMax.%s", cw.getId().id);

        // One prefix-filtered pass over the registry, then six exact-name lookups; the gauges are
        // cast to Gauge<Double> without a check.
        Map<String, Gauge> gaugeMap = context.getMetricRegistry().getGauges((name, metric) -> name.startsWith("metro.metric"));
        Gauge<Double> pendingUploads = gaugeMap.get(pendingUploadsMetric);
        Gauge<Double> pendingUploadsMax = gaugeMap.get(pendingUploadsMaxMetric);
        Gauge<Double> pendingDownloads = gaugeMap.get(pendingDownloadsMetric);
        Gauge<Double> pendingDownloadsMax = gaugeMap.get(pendingDownloadsMaxMetric);
        Gauge<Double> waitingProcessing = gaugeMap.get(waitingProcessingMetric);
        Gauge<Double> waitingProcessingMax = gaugeMap.get(receivedProcessingMaxMetric);

        cn.addProperty("pendingUploads", pendingUploads.getValue());
        cn.addProperty("pendingUploadsMax", pendingUploadsMax.getValue());
        cn.addProperty("pendingDownloads", pendingDownloads.getValue());
        cn.addProperty("pendingDownloadsMax", pendingDownloadsMax.getValue());
        cn.addProperty("waitingProcessing", waitingProcessing.getValue());
        cn.addProperty("waitingProcessingMax", waitingProcessingMax.getValue());

        // Asks the logging manager for at most 10 "metroConnectionEvent" entries tagged with this
        // connection's id and newer than the JVM's start time.
        LogQueryConfig filter = LogQueryConfig.newBuilder()
            .eventsForSystems("metroConnectionEvent")
            .withAnyProperties("gan-remote-connection-id", cw.getId().id)
            .newerThan(ManagementFactory.getRuntimeMXBean().getStartTime())
            .limitTo(10)
            .build();

        List<LogEvent> events = context.getLoggingManager().queryLogEvents(filter).getEvents();
        JsonArray entries;
        // A null event list from the query becomes an empty array, so "connectionEvents" is always
        // present.
        if (events == null) {
            entries = new JsonArray();
        } else {
            entries = LoggingRoutes.markedLogEventsToGson(events);
        }

        cn.add("connectionEvents", entries);

        String counterMetric = String.format("metro.metric.faults.%s", cw.getId().id);
        // MetricRegistry.counter returns the registered counter or registers a new one, so a
        // connection with no recorded faults reports 0.
        Counter faultCounter = context.getMetricRegistry().counter(counterMetric);
        cn.addProperty("faultCount", faultCounter.getCount());

        JsonArray sendTaskJson = new JsonArray();

        // Lists the outgoing messages currently in flight with their name, elapsed time and source
        // queue; the hash code lets separate entries be told apart.
        Collection<MessageStatTracker.MessageOperation> outgoingTasks =  cw.getCurrentOutgoingMessages();
        for (MessageStatTracker.MessageOperation op : outgoingTasks) {
            JsonObject asJson = new JsonObject();
            asJson.addProperty("name", op.getId().toFriendlyName());
            asJson.addProperty("durationSecs", op.getDurationMS() / 1000);
            asJson.addProperty("sourceQueue", op.getId().getSourceQueue());
            asJson.addProperty("hashcode", op.hashCode());
            sendTaskJson.add(asJson);
        }

        cn.add("outgoingTasks", sendTaskJson);

        JsonArray recvTaskJson = new JsonArray();

        // Incoming messages get the same fields except the source queue.
        Collection<MessageStatTracker.MessageOperation> incomingThreads = cw.getCurrentIncomingMessages();
        for (MessageStatTracker.MessageOperation op : incomingThreads) {
            JsonObject asJson = new JsonObject();
            asJson.addProperty("name", op.getId().toFriendlyName());
            asJson.addProperty("durationSecs", op.getDurationMS() / 1000);
            asJson.addProperty("hashcode", op.hashCode());
            recvTaskJson.add(asJson);
        }

        cn.add("incomingTasks", recvTaskJson);

        return cn;
    }

    /**
     * Cancels every pending task on the queue; an unknown queue is silently ignored.
     */
    private JsonObject cancelQueueTasks(RequestContext request, String serverIdStr, String queueId) throws IOException {
        Optional<MessageQueue> queueOpt = getQueue(request, serverIdStr, queueId);
        queueOpt.ifPresent(MessageQueue::cancelAllPending);
        return new JsonObject();
    }

    private JsonObject pauseQueue(RequestContext request, String serverIdStr, String queueId) throws IOException {
        Optional<MessageQueue> queueOpt = getQueue(request, serverIdStr, queueId);
        queueOpt.ifPresent(queue -> {
            // Only AbstractQueue instances can be paused or resumed; any other queue type is left
            // unchanged.
            if (queue instanceof AbstractQueue) {
                ((AbstractQueue) queue).pause();
            }
        });
        return new JsonObject();
    }

    private JsonObject resumeQueue(RequestContext request, String serverIdStr, String queueId) throws IOException {
        Optional<MessageQueue> queueOpt = getQueue(request, serverIdStr, queueId);
        queueOpt.ifPresent(queue -> {
            if (queue instanceof AbstractQueue) {
                ((AbstractQueue) queue).resume();
            }
        });
        return new JsonObject();
    }

    /**
     * Builds one "intents" entry from a call's timer; only outgoing entries carry a "queue" field.
     */
    private JsonObject getStatAsJson(MessageStatistics stat, boolean isOutgoing) {
        JsonObject counterJson = new JsonObject();
        DiagnosticIdentifier id = stat.getDiagnosticIdentifier();
        if (isOutgoing) {
            counterJson.addProperty("direction", "Outgoing");
            counterJson.addProperty("queue", id.getSourceQueue());
        } else {
            counterJson.addProperty("direction", "Incoming");
        }
        counterJson.addProperty("name", id.toFriendlyName());
        counterJson.addProperty("descr", id.getDescription());
        // The rate is rounded to two decimals, and "total" is the timer's call count.
        counterJson.addProperty("oneMinRate", Precision.round(stat.getTimer().getOneMinuteRate(),
            2));
        counterJson.addProperty("total", stat.getTimer().getCount());

        // The snapshot mean is divided by 1e9 and rounded to two decimals, e.g. 1,234,567,890
        // becomes 1.23.
        double avgCost = stat.getTimer().getSnapshot().getMean() / 1.0e9;
        avgCost = Precision.round(avgCost, 2);
        counterJson.addProperty("avgCost", avgCost);

        return counterJson;
    }
    /**
     * Shortens a call name to its last two dotted parts after cutting at the first "(". For
     * example, "com.foo.Bar.baz(int)" becomes "com.foo.Bar.baz", then "Bar.baz". If the original
     * string contained the preamble, the preamble is put back in front; names with fewer than
     * three parts are returned with only the parentheses cut.
     */
    private String getTruncatedCall(String preamble, String longCall) {
        boolean usePreamble = longCall.contains(preamble);

        if (longCall.contains("(")) {
            CharSequence cs = longCall.subSequence(0, longCall.indexOf('('));
            longCall = cs.toString();
        }
        final String[] parts = longCall.split("\\.");
        final int begin = parts.length - 2;
        final int end = parts.length - 1;
        String theCall;

        if (parts.length < 3) {
            // Too few parts to truncate, use the call as-is
            theCall = longCall;
        } else {
            if (usePreamble) {
                theCall = preamble + parts[begin] + "." + parts[end];
            } else {
                theCall = parts[begin] + "." + parts[end];
            }
        }

        return theCall;
    }

    /**
     * Parses the server id from the path and asks that server for the queue by id; the Optional is
     * empty when the server has no such queue.
     */
    private Optional<MessageQueue> getQueue(RequestContext request, String serverIdStr, String queueId) {
        GatewayContext context = request.getGatewayContext();
        ServerId serverId = ServerId.fromString(serverIdStr);

        return context.getGatewayAreaNetworkManager().getServer(serverId).getQueue(queueId);
    }
}
