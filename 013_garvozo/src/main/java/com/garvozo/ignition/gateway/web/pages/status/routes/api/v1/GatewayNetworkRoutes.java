/*
 * Exposes the gateway network's status and administration as HTTP data routes. mount registers
 * each endpoint on a RouteGroup, pairing a path with a handler method below, a permission level
 * and, for most routes, OpenAPI documentation. Read handlers pull live state from the gateway
 * network manager, its servers, queues, connection watchers and metric registries, and turn it
 * into private records or Gson trees. Write handlers pause, resume or cancel queues, restart
 * connections, change incoming-connection approval and move certificates between the trusted and
 * rejected lists. The shared gson instance renders records that need custom serializers, and
 * handlers report failures by sending an HTTP error and returning null.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.catapult.IgnitionServer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.IncomingConnectionResource;
import com.garvozo.ignition.gateway.gan.security.config.SecuredEntityPolicyModel;
import com.garvozo.ignition.gateway.gan.security.config.ZoneSecurityPolicyModel;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.util.GatewayCertificate;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MessageQueueStatus;
import com.garvozo.metro.api.MessageStatistics;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.MessageStatTracker;
import com.garvozo.metro.impl.Server;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.queues.AbstractQueue;
import com.garvozo.metro.impl.services.RedundancyService;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Precision;
import org.jspecify.annotations.Nullable;

public class GatewayNetworkRoutes {

    /**
     * Tag attached to the OpenAPI metadata of the routes that declare documentation, so they are
     * grouped under one heading in the generated API description.
     */
    public static final String API_GROUP = "gateway-network";

    /**
     * Class-wide logger shared by all handlers; the live-diagram and crawler handlers build their
     * large debug strings only when debug logging is enabled.
     */
    private static final LoggerEx logger = LoggerEx.newBuilder().build("gateway.routes.status.GanRoutes");

    /**
     * Shared serializer for list items and for routes whose renderer is gson::toJson. Throwables,
     * metric Timers and Snapshots use hierarchy adapters, so their subclasses are covered too.
     * ZonePoliciesResponse uses an exact-type adapter that writes a "policies" tree instead of the
     * record's own locale and model fields.
     */
    Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
        .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .registerTypeAdapter(ZonePoliciesResponse.class, new ZonePoliciesResponse.GsonAdapter())
        .create();

    /**
     * Registers every route once, before requests can reach them; each builder chain ends in
     * mount(), which adds the route to the group. READ routes only query state, while WRITE routes
     * change queues, connections, approvals or trust lists.
     */
    public void mount(RouteGroup routes) {
        // List route: getGateways supplies the items, gson serializes each one, and the search
        // fields match GatewayInfo's component names. includeRedundantIds is listed as ignored,
        // which keeps it out of the search fields; only getGateways reads it.
        routes.newRoute("/gateway-network/gateways")
            .itemListHandler(this::getGateways)
            .searchFields(new String[]{"serverId", "name", "outgoingTp", "incomingTp", "route", "status"})
            .ignoredFields(new String[]{"includeRedundantIds"})
            .itemSerializer(gson)
            .itemSchema(SchemaUtil.fromType(GatewayInfo.class))
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Gateways")
                    .description("Information about all gateways on the Gateway Network that this Ignition server is aware of.")
                    .queryParameter("includeRedundantIds", "Optional. Whether to include redundant gateway IDs in the response. Defaults to false.", false,
                        JsonType.BOOLEAN, new JsonPrimitive(false))
                    .response(200, "Gateway information returned successfully.", "application/json", SchemaUtil.fromType(GatewayInfo.class)))
            .mount();

        // The serverId path segment goes to ServerId.fromString in getGanServerDetails, and the
        // documented example shows the encoded form that the parser accepts.
        routes.newRoute("/gateway-network/gatewayDetail/:serverId")
            .handler((req, res) -> getGanServerDetails(req, res, req.getParameter("serverId")))
            .renderer(gson::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Gateway Detail")
                    .description("Gateway network details about a specific Ignition server.")
                    .response(200, "Gateway details returned successfully.", "application/json", SchemaUtil.fromType(GatewayDetailRecord.class))
                    .response(404, "Gateway not found")
                    .pathParameter("serverId", "The ID of the Ignition server.", JsonType.STRING, JsonParser.parseString("{'serverId':'_0:0:Ignition8099'}")))
            .mount();

        // Items come from getConnections in summary form, so the inline schema lists only the
        // summary properties. Searching covers the five listed fields, while the id, address, time
        // and error fields are listed as ignored.
        routes.newRoute("/gateway-network/connections")
            .itemListHandler(this::getConnections)
            .searchFields(new String[]{"remoteGateway", "direction", "redundantRole", "status", "faultCount"})
            .ignoredFields(new String[]{"internalId", "networkAddr", "lastComm", "lastError", "pingTime"})
            .itemSerializer(gson)
            .itemSchema(SchemaUtil.builder()
                .property("remoteGateway", JsonType.STRING)
                .property("internalId", JsonType.STRING)
                .property("networkAddr", JsonType.STRING)
                .property("redundantRole", JsonType.STRING)
                .property("direction", JsonType.STRING)
                .property("lastComm", JsonType.NUMBER)
                .property("faultCount", JsonType.NUMBER)
                .property("lastError", JsonType.STRING)
                .property("status", JsonType.STRING)
                .property("pingTime", JsonType.NUMBER)
                .build())
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Connections")
                    .description("Information about all currently active connections between this Ignition server and other gateways on the Gateway Network.")
                    .response(200, "Connection information returned successfully."))
            .mount();

        // Both path segments are needed to rebuild one connection's RemoteSystemId. The 200 schema
        // extends ConnectionInfoRecord with the three nested arrays that only the detailed form
        // fills in.
        routes.newRoute("/gateway-network/connectionDetails/:internalId/:remoteGateway")
            .handler((req, res) -> getConnectionDetails(req, res, req.getParameter("internalId"), req.getParameter("remoteGateway")))
            .renderer(gson::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Connection Details")
                    .description("Detailed information about the connection between this Ignition server and a specific remote gateway on the Gateway Network.")
                    .response(200, "Connection details returned successfully.", "application/json", SchemaUtil.fromType(ConnectionInfoRecord.class, builder -> builder
                        .property("outgoingTasks",(SchemaUtil.Builder sub) -> sub
                            .type(JsonType.ARRAY)
                            .items(items -> items
                                .type(JsonType.OBJECT)
                                .property("id", JsonType.STRING)
                                .property("taskName", JsonType.STRING)
                                .property("targetGateway", JsonType.STRING)
                                .property("durationSecs", JsonType.NUMBER)
                                .property("sourceQueue", JsonType.STRING)
                            )
                        )
                        .property("incomingTasks",(SchemaUtil.Builder sub) -> sub
                            .type(JsonType.ARRAY)
                            .items(items -> items
                                .type(JsonType.OBJECT)
                                .property("id", JsonType.STRING)
                                .property("taskName", JsonType.STRING)
                                .property("targetGateway", JsonType.STRING)
                                .property("durationSecs", JsonType.NUMBER)
                            )
                        )
                        .property("connectionEvents",(SchemaUtil.Builder sub) -> sub
                            .type(JsonType.ARRAY)
                            .items(items -> items
                                .type(JsonType.OBJECT)
                                .property("description", JsonType.STRING)
                                .property("status", JsonType.STRING)
                                .property("timestamp", JsonType.INTEGER)
                            )
                        )
                        .build()
                    ))
                    .response(404, "No active connection found for provided serverId")
                    .pathParameter("internalId", "The ID of the connection", JsonType.STRING)
                    .pathParameter("remoteGateway", "The name of the gateway", JsonType.STRING))
            .mount();

        // No renderer is set because getGanLiveDiagram already returns a finished JsonObject.
        routes.newRoute("/gateway-network/livediagram")
            .handler(this::getGanLiveDiagram)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Gateway Network Live Diagram")
                    .description("Information describing the relationships between all Ignition systems on this Gateway Network.")
                    .response(200, "Live diagram information returned successfully.", "application/json", SchemaUtil.builder()
                        .property("localGatewayName", JsonType.STRING)
                        .property("redundantRole", JsonType.STRING)
                        .property("version", JsonType.STRING)
                        .property("edition", JsonType.STRING)
                        .property("connections",(SchemaUtil.Builder sub) -> sub
                            .type(JsonType.ARRAY)
                            .items(item -> item
                                .property("networkAddress", JsonType.STRING)
                                .property("direction", JsonType.STRING)
                                .property("connectionStatus", JsonType.STRING)
                                .property("ssl", JsonType.STRING)
                                .property("pingTime", JsonType.NUMBER)
                                .property("outgoing_rate", JsonType.NUMBER)
                                .property("incoming_rate", JsonType.NUMBER)
                                .property("systemName", JsonType.STRING)
                                .property("redundantRole", JsonType.STRING)
                                .property("connectionId", JsonType.STRING)
                                .property("version", JsonType.STRING)
                                .property("edition", JsonType.STRING)
                                .property("connections", JsonType.ARRAY)
                            )
                        )
                        .build()))
            .mount();

        // ignoreCrawlerCache is optional. Boolean.parseBoolean turns a missing value, or anything
        // other than a case-insensitive "true", into false, so the cache is used unless the caller
        // passes true.
        routes.newRoute("/gateway-network/crawler")
            .handler((req, res) -> runCrawler(req, req.getParameter("ignoreCrawlerCache")))
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Gateway Network Crawler")
                    .description("Runs the Gateway Network crawler to gather information on connected gateways.")
                    .queryParameter("ignoreCrawlerCache", "Choose to ignore any existing cache information.", false,
                        JsonType.BOOLEAN, JsonParser.parseString("{'ignoreCrawlerCache':true}"))
                    .response(200, "Crawler data returned successfully.", "application/json", SchemaUtil.builder()
                        .property("connections",(SchemaUtil.Builder sub) -> sub
                            .type(JsonType.ARRAY)
                            .items(item -> item
                                .property("networkAddress", JsonType.STRING)
                                .property("direction", JsonType.STRING)
                                .property("connectionStatus", JsonType.STRING)
                                .property("ssl", JsonType.STRING)
                                .property("faultCount", JsonType.NUMBER)
                                .property("pingTime", JsonType.NUMBER)
                                .property("outgoing_rate", JsonType.NUMBER)
                                .property("incoming_rate", JsonType.NUMBER)
                                .property("systemName", JsonType.STRING)
                                .property("redundantRole", JsonType.STRING)
                                .property("connectionId", JsonType.STRING)
                                .property("version", JsonType.STRING)
                                .property("edition", JsonType.STRING)
                                .property("connections", JsonType.ARRAY)
                            )
                        )
                        .property("localGatewayName", JsonType.STRING)
                        .property("redundantRole", JsonType.STRING)
                        .property("version", JsonType.STRING)
                        .property("edition", JsonType.STRING)
                        .build()
                    ))
            .mount();

        // The handler replies with an empty JSON object whether or not the queue was found. An
        // unknown queueId therefore produces the same reply as a successful cancel.
        routes.newRoute("/gateway-network/cancelQueueTasks/:serverId/:queueId")
            .handler((req, res) -> cancelQueueTasks(req, req.getParameter("serverId"), req.getParameter("queueId")))
            .method(HttpMethod.DELETE)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Cancel Task Queue")
                    .description("Cancels any tasks pending in the queue. Note that it does *not* cancel outstanding tasks that have already been dispatched to the gateway network connection.")
                    .pathParameter("serverId", "The serverId of the Ignition server.", JsonType.STRING)
                    .pathParameter("queueId", "The ID of the queue to be canceled.", JsonType.STRING)
                    .response(200, "Queue cancelled successfully."))
            .mount();

        // Only queues that are AbstractQueue instances can be paused. Other queue types are left
        // unchanged, and the reply is still an empty object.
        routes.newRoute("/gateway-network/pauseQueue/:serverId/:queueId")
            .handler((req, res) -> pauseQueue(req, req.getParameter("serverId"), req.getParameter("queueId")))
            .method(HttpMethod.PUT)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Pause Task Queue")
                    .description("Pauses any pending tasks on the given queue, which will cause it to reject any new messages.")
                    .pathParameter("serverId", "The serverId of the Ignition server.", JsonType.STRING)
                    .pathParameter("queueId", "The ID of the queue to be paused.", JsonType.STRING)
                    .response(200, "Queue paused successfully."))
            .mount();

        // Like pause, resume affects only AbstractQueue instances and always replies with an empty
        // object.
        routes.newRoute("/gateway-network/resumeQueue/:serverId/:queueId")
            .handler((req, res) -> resumeQueue(req, req.getParameter("serverId"), req.getParameter("queueId")))
            .method(HttpMethod.PUT)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Resume Task Queue")
                    .description("Resumes a paused task queue.")
                    .pathParameter("serverId", "The serverId of the Ignition server.", JsonType.STRING)
                    .pathParameter("queueId", "The ID of the queue to be resumed.", JsonType.STRING)
                    .response(200, "Queue resumed successfully."))
            .mount();

        // Rendered through gson so that the registered ZonePoliciesResponse adapter shapes the
        // output. The zone path segment is checked against the known zones before any policy model
        // is read.
        routes.newRoute("/gateway-network/secured-entities/:zone")
            .handler(this::getZonePolicies)
            .method(HttpMethod.GET)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .renderer(gson::toJson)
            .mount();

        // The approve segment goes through Boolean.parseBoolean, so only a case-insensitive "true"
        // approves. Any other value, including a misspelling, sets the connection back to pending
        // approval.
        routes.newRoute("/gateway-network-incoming/toggleApproval/:remoteId/:approve")
            .handler((req, res) -> toggleConnectionApproval(req.getGatewayContext(), res, req.getParameter("remoteId"), Boolean.parseBoolean(req.getParameter("approve"))))
            .method(HttpMethod.PUT)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Toggle Approval")
                    .description("Toggles the approval status of an incoming connection.")
                    .pathParameter("remoteId", "The full ID of the remote gateway (example: test1|c5a8d601-772f-490f-aca9-54073ad58d72).", JsonType.STRING)
                    .pathParameter("approve", "Whether to approve the connection.", JsonType.BOOLEAN)
                    .response(200, "Approval status toggled successfully.")
                    .response(403, "Approval status toggle forbidden on backup node.")
                    .response(404, "Incoming connection matching provided id not found."))
            .mount();

        // The reset routes take the name of the connection resource rather than a server id, and
        // turn a false result from the manager into a 404.
        routes.newRoute("/gateway-network-incoming/reset/:resourceName")
            .handler((req, res) -> resetIncomingConnection(req, res, req.getParameter("resourceName")))
            .method(HttpMethod.PUT)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Reset Incoming Connection")
                    .description("Resets the incoming gateway network connection from a specified remote gateway.")
                    .pathParameter("resourceName", "The name of the resource representing the remote gateway.", JsonType.STRING)
                    .response(200, "Connection reset successfully.")
                    .response(404, "Resource matching provided name not found"))
            .mount();

        // Outgoing counterpart of the incoming reset: it calls restartConnection instead of
        // requestIncomingConnectionRestart.
        routes.newRoute("/gateway-network-outgoing/reset/:resourceName")
            .handler((req, res) -> resetOutgoingConnection(req, res, req.getParameter("resourceName")))
            .method(HttpMethod.PUT)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Reset Outgoing Connection")
                    .description("Resets the outgoing gateway network connection to a specified remote gateway.")
                    .pathParameter("resourceName", "The name of the resource representing the remote gateway.", JsonType.STRING)
                    .response(200, "Connection reset successfully.")
                    .response(404, "Resource matching provided name not found"))
            .mount();

        // The isClientCert segment selects the client or server trust list. Anything other than a
        // case-insensitive "true" selects the server list.
        routes.newRoute("/gateway-network/certificates/list/:isClientCert")
            .handler((req, res) -> getAllCertificates(req.getParameter("isClientCert")))
            .method(HttpMethod.GET)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .renderer(gson::toJson)
            .nocache()
            .mount();

        // Returns the record of the certificate read from the local keystore. Keystore problems
        // are logged inside getLocalCert and still yield a record.
        routes.newRoute("/gateway-network/certificates/localCert")
            .handler((req, res) -> getLocalCertRecord())
            .method(HttpMethod.GET)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .renderer(gson::toJson)
            .nocache()
            .mount();

        // The delete, deny and approve routes read a JSON array of digest hex strings from the
        // request body. isClientCert picks the trust list they act on.
        routes.newRoute("/gateway-network/certificates/delete/:isClientCert")
            .handler(this::deleteCertificates)
            .method(HttpMethod.DELETE)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();

        routes.newRoute("/gateway-network/certificates/deny/:isClientCert")
            .handler(this::denyCertificates)
            .method(HttpMethod.PUT)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();

        routes.newRoute("/gateway-network/certificates/approve/:isClientCert")
            .handler(this::approveCertificates)
            .method(HttpMethod.PUT)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();

        // Lists only servers currently in the Connected state, sorted by descriptive name. Each
        // entry carries its encoded id, which is the form the ping route below expects.
        routes.newRoute("/gateway-network/diagnostics/getRemoteServerIds")
            .handler((req, res) -> getRemoteServerNames(req))
            .method(HttpMethod.GET)
            .type("application/json")
            .renderer(gson::toJson)
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Get Remote Server Names")
                    .description("Gets the names of all remote servers.")
                    .response(200, "Server names returned successfully."))
            .mount();

        // POST because it performs a live call to the remote server. The reply reports success or
        // failure, elapsed milliseconds and any error text.
        routes.newRoute("/gateway-network/diagnostics/testConnectionToServer/:serverId")
            .handler((req, res) -> testConnectionToServer(req, req.getParameter("serverId")))
            .method(HttpMethod.POST)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Diagnostic Ping")
                    .description("Pings a remote server to test connectivity.")
                    .pathParameter("serverId", "ServerId in encoded form (such as '_0:0:controller') of the remote server to ping.", JsonType.STRING)
                    .response(200, "Remote server response test completed."))
            .mount();

        // searchFields("name") matches RemoteTagProviderRecord's only component. A missing,
        // unparsable or unconnected server gives a 404 status with no items.
        routes.newRoute("/gateway-network/remote-tag-providers/:serverId")
            .itemListHandler(this::getRemoteTagProviderNames)
            .itemSerializer(gson)
            .itemSchema(SchemaUtil.fromType(RemoteTagProviderRecord.class))
            .searchFields("name")
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Remote Tag Providers")
                    .description("A list of remote tag providers names for the specified remote Gateway.")
                    .pathParameter("serverId", "ServerId in encoded form (such as '_0:0:controller') of the remote gateway.", true, JsonType.STRING,
                        JsonUtilities.asJsonObject("serverId", "_0:0:controller"))
                    .response(200, "Remote tag providers returned successfully.")
                    .response(404, "Missing or invalid serverId.")
            )
            .nocache()
            .mount();

        // Returns whatever dumpGatewayNetworkQueues builds, serialized by gson, with one array
        // item per connection.
        routes.newRoute("/gateway-network/dumpQueues")
            .handler(this::dumpQueues)
            .renderer(gson::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api ->
                api
                    .tag(API_GROUP)
                    .summary("Queue Dump")
                    .description("Dumps the contents of every queue for remote gateways under all running connections. Dump is formatted as a JSON array, where each array item holds data for a connection.")
                    .response(200, "Queue contents returned successfully.", "application/json",
                        SchemaUtil.fromType(GatewayNetworkManagerImpl.ConnectionQueueDump.class)))
            .mount();
    }

    /**
     * Builds one GatewayInfo per server status known to the gateway network manager, in the order
     * the manager returns them. Servers lacking either message-rate meter are skipped, and
     * redundant peers are skipped unless requested. Throughput values are one-minute meter rates,
     * the route is the system name of the connection carrying the server, and pending and active
     * are totals across all of that server's queues.
     */
    private List<GatewayInfo> getGateways(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        List<GatewayInfo> gateways = new ArrayList<>();
        // A missing parameter parses as false, so by default only non-redundant ids appear.
        boolean includeRedundantIds = Boolean.parseBoolean(request.getParameter("includeRedundantIds"));

        for (ServerStatus s : context.getGatewayNetworkManager().getServerStatus()) {

            GatewayInfo.Builder gBuilder = new GatewayInfo.Builder();
            ServerId sid = s.getServerId();

            // The cast to Server gives access to getMetricRegistry and getServerMetaProp, which
            // are used below.
            Server theServer = (Server) context.getGatewayNetworkManager().getServer(sid);
            // The registry is first filtered to the two rate prefixes. The meter for this server
            // is then fetched by exact name, which is the prefix followed by a dot and
            // sid.toEncodedString().
            Map<String, Meter> meters = theServer.getMetricRegistry().getMeters((name, metric) -> name.startsWith("GANConnection.Incoming.MsgPerSec") || name.startsWith("GANConnection.Outgoing.MsgPerSec"));

            final Meter outgoing = meters.get(String.format("GANConnection.Outgoing.MsgPerSec.%s", sid.toEncodedString()));
            final Meter incoming = meters.get(String.format("GANConnection.Incoming.MsgPerSec.%s", sid.toEncodedString()));

            // A server missing either meter is left out of the list entirely, not reported with
            // zero rates.
            if (incoming == null || outgoing == null) continue;

            // The redundancy filter runs after the meter check. With includeRedundantIds=true,
            // redundant ids appear as entries of their own.
            if (!includeRedundantIds && sid.getRole().isRedundant()) continue;

            gBuilder.serverId(sid.toEncodedString());
            gBuilder.name(sid.toDescriptiveString());
            gBuilder.outGoingTp(outgoing.getOneMinuteRate());
            gBuilder.incomingTp(incoming.getOneMinuteRate());
            // The route stays null when the status has no connection id.
            gBuilder.route(s.getConnectionId() != null ? s.getConnectionId().getSystemName() : null);
            gBuilder.status(s.getState().toString());

            // The version is read only for Connected servers. A connected server without
            // platformVersion metadata, and any server in another state, both show "N/A".
            // Version.parse(...).getBasicString() reduces the stored metadata value to its basic
            // form.
            if (s.getState() == ServerState.Connected) {
                theServer.getServerMetaProp("platformVersion")
                    .ifPresentOrElse(
                        version -> gBuilder.remoteVersion(Version.parse(version).getBasicString()),
                        () -> gBuilder.remoteVersion("N/A")
                    );
            } else {
                gBuilder.remoteVersion("N/A");
            }

            // Counts are summed across all queues. For example, two queues with 3 and 5 pending
            // tasks and 1 and 0 outstanding tasks give pending 8 and active 1. An empty queue list
            // gives 0 for both.
            List<MessageQueue> queues = context.getGatewayNetworkManager().getServer(sid).getAvailableQueues();
            int pending = queues.stream().mapToInt(queue -> queue.getStatus().getPendingTasks()).sum();
            int active = queues.stream().mapToInt(queue -> queue.getStatus().getOutstandingTasks()).sum();

            gBuilder.pending(pending);
            gBuilder.active(active);

            gateways.add(gBuilder.build());
        }

        return gateways;
    }

    /**
     * Returns the summary form of each available connection in the manager's order. Detail-only
     * fields are null in every record.
     */
    private List<ConnectionInfoRecord> getConnections(RequestContext request, HttpServletResponse response) {
        List<ConnectionInfoRecord> connections = new ArrayList<>();
        GatewayContext context = request.getGatewayContext();

        for (ConnectionWatcher cw : context.getGatewayNetworkManager().getAvailableConnections()) {
            connections.add(getConnectionInfo(context, cw, false));
        }

        return connections;
    }

    /**
     * Rebuilds the RemoteSystemId from the two path segments and returns the detailed record. If
     * the manager has no connection for that id, a 404 is sent and null is returned, so nothing
     * else is rendered.
     */
    private ConnectionInfoRecord getConnectionDetails(RequestContext request, HttpServletResponse resp, String internalId, String remoteGateway) throws IOException {
        GatewayContext context = request.getGatewayContext();
        RemoteSystemId remoteSystemId = RemoteSystemId.parse(internalId, remoteGateway);
        Optional<ConnectionWatcher> cwOpt = context.getGatewayNetworkManager().getConnection(remoteSystemId);
        if (cwOpt.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No connection found for gateway: " + remoteGateway);
            return null;
        }
        return getConnectionInfo(context, cwOpt.get(), true);
    }

    /**
     * Shared by both connection routes. Identity, role, direction, status, last-communication
     * time, fault count, ping time and last error are filled in both forms. Network address,
     * description, ids, session, byte rates, pending gauges, task lists and recent events are
     * computed only when includeDetail is true; otherwise they stay null.
     */
    private ConnectionInfoRecord getConnectionInfo(GatewayContext context, ConnectionWatcher cw, boolean includeDetail) {
        Optional<Date> lastComm = cw.getLastCommTime();
        String role = null;
        String serverId = null;
        // Without a remote server address, both serverId and role stay null in the record.
        if (cw.getRemoteServerAddress() != null) {
            serverId = cw.getRemoteServerAddress().toEncodedString();
            // An Unspecified role is reported as "Independent"; every other role is reported by
            // its enum constant name.
            role = cw.getRemoteServerAddress().getRole() == ServerId.Role.Unspecified ? "Independent" : cw.getRemoteServerAddress().getRole().name();
        }

        String internalId = cw.getId().id;

        // lastError is looked up only for Faulted or AccessDenied connections, and every other
        // state leaves it null. A faulted connection with no recorded error reports "N/A".
        String lastError = null;
        if (cw.getState() == ConnectionEvent.ConnectStatus.Faulted || cw.getState() == ConnectionEvent.ConnectStatus.AccessDenied) {
            Optional<ConnectionWatcher.ErrorInfo> optionalError = cw.getLastError();
            lastError = optionalError.map(err -> err.errMsg).orElse("N/A");
        }

        // Fault counters and pending gauges for each connection live in the websocket connection
        // factory's internal metric registry, which is fetched by its factory key. Every metric
        // name ends with the connection's internal id.
        WebSocketFactory factory = (WebSocketFactory) ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
        MetricRegistry connMetrics = factory.getInternalMetricRegistry();
        String counterMetric = String.format("gateway-network.faults.%s", cw.getId().id);

        // MetricRegistry.counter returns the existing counter or registers a new one, so a
        // connection that never faulted reports a count of 0.
        Counter faultCounter = connMetrics.counter(counterMetric);
        String networkAddr = null;
        String description = null;
        String localId = null;
        String remoteId = null;
        Integer sessionId = null;
        Double outgoingBytesRate = null;
        Double incomingBytesRate = null;
        Long pendingUploads = null;
        Long pendingUploadsMax = null;
        Long pendingDownloads = null;
        Long pendingDownloadsMax = null;
        JsonArray connectionEvents = null;
        List<TaskInfoRecord> outgoingTasks = null;
        List<TaskInfoRecord> incomingTasks = null;

        if (includeDetail) {
            networkAddr = "N/A";
            Optional<String> optionalRemoteAddress = cw.getRemoteNetworkAddress();
            if (optionalRemoteAddress.isPresent()) {
                networkAddr = optionalRemoteAddress.get();
                // Trims a trailing "/system/<id>" style path segment marker, leaving e.g. /main/wss-connect
                networkAddr = networkAddr.replace("/system", "");
            }
            // Only outgoing connections have a description; incoming ones report "N/A".
            description = cw.getDirection() == Connection.Direction.Outgoing ? cw.getOutgoingDescription() : "N/A";
            localId = cw.getLocalUUID();
            remoteId = cw.getRemoteId();
            // In the detailed form, a missing session id, byte rate or similar value becomes 0 or
            // 0.0 rather than null.
            sessionId = cw.getSessionId().orElse(0);
            outgoingBytesRate = cw.getOutgoingOneMinRate().orElse(0.0);
            incomingBytesRate = cw.getIncomingOneMinRate().orElse(0.0);

            String pendingUploadsMetric = String.format("gateway-network.pendingUploads.%s", cw.getId().id);
            String pendingUploadsMaxMetric = String.format("gateway-network.pendingUploadsMax.%s", cw.getId().id);
            String pendingDownloadsMetric = String.format("gateway-network.pendingDownloads.%s", cw.getId().id);
            String pendingDownloadsMaxMetric = String.format("gateway-network.pendingDownloadsMax.%s", cw.getId().id);

            // The WebSocket counters are exposed as gauges
            SortedMap<String, Gauge> gaugeMap = connMetrics.getGauges((name, metric) -> name.startsWith("gateway-network"));
            // Exact names built above select this connection's four gauges from the
            // prefix-filtered map. Each value is cast to Double and truncated toward zero by
            // longValue, so 4.0 becomes 4 and 2.9 becomes 2.
            pendingUploads = ((Double) gaugeMap.get(pendingUploadsMetric).getValue()).longValue();
            pendingUploadsMax = ((Double) gaugeMap.get(pendingUploadsMaxMetric).getValue()).longValue();
            pendingDownloads = ((Double) gaugeMap.get(pendingDownloadsMetric).getValue()).longValue();
            pendingDownloadsMax = ((Double) gaugeMap.get(pendingDownloadsMaxMetric).getValue()).longValue();

            // Asks the logging manager for at most 10 connection events tagged with this
            // connection's id. Events logged before this JVM started are excluded.
            LogQueryConfig filter = LogQueryConfig.newBuilder()
                .eventsForSystems("metroConnectionEvent")
                .withAnyProperties("gan-remote-connection-id", cw.getId().id)
                .newerThan(ManagementFactory.getRuntimeMXBean().getStartTime())
                .limitTo(10)
                .build();

            List<LogEvent> events = context.getLoggingManager().queryLogEvents(filter).getEvents();

            // A null event list leaves connectionEvents null. Otherwise LoggingRoutes converts the
            // events into a JSON array.
            if (events != null) {
                connectionEvents = LoggingRoutes.markedLogEventsToGson(events);
            }

            // Each in-flight outgoing message becomes a TaskInfoRecord keyed by the operation's
            // hashCode, with its source queue. The duration is truncated to whole seconds by
            // integer division, so 1999 ms gives 1. Messages without a gateway name show "N/A".
            outgoingTasks = new ArrayList<>();
            for (MessageStatTracker.MessageOperation op : cw.getCurrentOutgoingMessages()) {
                outgoingTasks.add(new TaskInfoRecord(op.hashCode(), op.getId().toFriendlyName(), op.getGatewayName().orElse("N/A"), op.getDurationMS() / 1000,
                    op.getId().getSourceQueue()));
            }

            incomingTasks = new ArrayList<>();
            for (MessageStatTracker.MessageOperation op : cw.getCurrentIncomingMessages()) {
                // Incoming tasks are built the same way, but their source queue is always null.
                incomingTasks.add(new TaskInfoRecord(op.hashCode(), op.getId().toFriendlyName(), op.getGatewayName().orElse("N/A"), op.getDurationMS() / 1000, null));
            }

        }

        // Some record components are named differently from the locals passed in. The pending
        // upload and download values land in sendThreads, sendThreadsMax, receiveThreads and
        // receiveThreadsMax, and those are the keys that appear in the JSON. lastComm becomes
        // epoch milliseconds, or 0 when absent, and pingTime is 0 when unknown.
        return new ConnectionInfoRecord(
            localId,
            internalId,
            remoteId,
            cw.getId().getSystemName(),
            serverId,
            description,
            networkAddr,
            role,
            cw.getDirection().toString(),
            sessionId,
            lastComm.map(Date::getTime).orElse(0L),
            faultCounter.getCount(),
            lastError,
            cw.getStatus().toString(),
            outgoingBytesRate,
            incomingBytesRate,
            cw.getPingTime().orElse(0L),
            pendingUploads,
            pendingUploadsMax,
            pendingDownloads,
            pendingDownloadsMax,
            outgoingTasks,
            incomingTasks,
            connectionEvents
        );
    }

    /**
     * Combines the local gateway's facts with the manager's list of locally connected gateways,
     * stored under "connections". The full tree is logged only at debug level.
     */
    private JsonObject getGanLiveDiagram(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();

        JsonObject json = new JsonObject();
        addLocalGatewayInfo(context, json);
        // The cast to the implementation class is needed to reach getLocallyConnectedGateways,
        // which returns the JsonArray used as "connections".
        JsonArray gateways = ((GatewayNetworkManagerImpl) context.getGatewayNetworkManager()).getLocallyConnectedGateways(new ArrayList<>(), false);
        json.add("connections", gateways);
        if (logger.isDebugEnabled()) {
            logger.debug("GAN live diagram data:" + json);
        }

        return json;
    }

    /**
     * Runs the crawler and returns its JSON with the local gateway's facts added. A missing or
     * non-"true" ignoreCacheStr means the cache is used.
     */
    private JsonObject runCrawler(RequestContext request, String ignoreCacheStr) {
        boolean ignoreCache = Boolean.parseBoolean(ignoreCacheStr);
        GatewayContext context = request.getGatewayContext();

        // The request waits until startGanCrawler returns, so response time grows with the crawl.
        JsonObject json = ((GatewayNetworkManagerImpl) context.getGatewayNetworkManager()).startGanCrawler(ignoreCache);
        // The local facts are written after the crawl, on top of whatever object the crawler
        // returned.
        addLocalGatewayInfo(context, json);
        if (logger.isDebugEnabled()) {
            logger.debug("GAN crawled diagram data:" + json);
        }

        return json;
    }

    /**
     * Writes the four keys that the live-diagram and crawler responses share: system name, current
     * redundancy role, platform version and edition.
     */
    private void addLocalGatewayInfo(GatewayContext context, JsonObject json) {
        json.addProperty("localGatewayName", context.getSystemPropertiesManager().getSystemName());
        json.addProperty("redundantRole", context.getRedundancyManager().getCurrentState().getRole().toString());
        json.addProperty("version", BundleUtil.get().getPlatformVersion().toString());
        json.addProperty("edition", PlatformEdition.get().toString());
    }

    /**
     * Parses serverId and names the record from its descriptive form. If the server is not known,
     * it returns 404. Otherwise it adds one GatewayQueueRecord per available queue, then one
     * intent record per call statistic, outgoing ones first and incoming ones after.
     */
    private GatewayDetailRecord getGanServerDetails(RequestContext request, HttpServletResponse response, String serverIdStr) throws IOException {
        GatewayContext context = request.getGatewayContext();
        ServerId serverId = ServerId.fromString(serverIdStr);
        GatewayDetailRecord.Builder builder = new GatewayDetailRecord.Builder();
        // The name is set before the lookup. On a 404 the builder is simply discarded.
        builder.name(serverId.toDescriptiveString());

        ServerInterface server = context.getGatewayNetworkManager().getServerIfKnown(serverId);
        if (server == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Gateway not found");
            return null;
        }

        List<MessageQueue> queues = server.getAvailableQueues();
        for (MessageQueue queue : queues) {
            MessageQueueStatus status = queue.getStatus();
            // insertRate is rounded to two decimals, so 3.14159 becomes 3.14. The average send
            // duration is divided by 1e9 without rounding, so 2,500,000,000 becomes 2.5.
            GatewayQueueRecord queueRecord = new GatewayQueueRecord(
                status.getDisplayName(), status.getPriority().toString(), status.getPendingTasks(), status.getOutstandingTasks(),
                Precision.round(status.getInsertRate(), 2), status.getId(), status.getAvgSendDuration() / 1000000000.0, status.getTotalCount(), status.isPaused());
            builder.addToQueue(queueRecord);
        }

        server.getOutgoingCallStatistics().forEach(stat -> {
            builder.addIntent(getIntentFromStat(stat, true));
        });

        server.getIncomingCallStatistics().forEach(stat -> {
            builder.addIntent(getIntentFromStat(stat, false));
        });

        return builder.build();
    }

    /**
     * Calls cancelAllPending on the queue when it exists. The empty JsonObject reply is the same
     * whether or not the queue was found.
     */
    private JsonObject cancelQueueTasks(RequestContext request, String serverIdStr, String queueId) {
        Optional<MessageQueue> queueOpt = getQueue(request, serverIdStr, queueId);
        queueOpt.ifPresent(MessageQueue::cancelAllPending);

        return new JsonObject();
    }

    /**
     * Pauses the queue only when it is present and is an AbstractQueue; every other case is a
     * silent no-op.
     */
    private JsonObject pauseQueue(RequestContext request, String serverIdStr, String queueId) {
        Optional<MessageQueue> queueOpt = getQueue(request, serverIdStr, queueId);
        queueOpt.ifPresent(queue -> {
            if (queue instanceof AbstractQueue) {
                ((AbstractQueue) queue).pause();
            }
        });

        return new JsonObject();
    }

    /**
     * Mirror of pauseQueue that calls resume on the same kinds of queue.
     */
    private JsonObject resumeQueue(RequestContext request, String serverIdStr, String queueId) {
        Optional<MessageQueue> queueOpt = getQueue(request, serverIdStr, queueId);
        queueOpt.ifPresent(queue -> {
            if (queue instanceof AbstractQueue) {
                ((AbstractQueue) queue).resume();
            }
        });

        return new JsonObject();
    }

    /**
     * Converts one call statistic into an intent record. The Timer snapshot mean is in
     * nanoseconds, so dividing by 1e9 gives seconds; for example, a mean of 1,234,000,000 gives
     * 1.234, which rounds to 1.23. The one-minute rate is also rounded to two decimals, and only
     * outgoing intents carry a source queue.
     */
    private GatewayIntentRecord getIntentFromStat(MessageStatistics stat, boolean isOutgoing) {
        DiagnosticIdentifier id = stat.getDiagnosticIdentifier();
        double avgCost = stat.getTimer().getSnapshot().getMean() / 1000000000.0;
        avgCost = Precision.round(avgCost, 2);

        return new GatewayIntentRecord(
            id.toFriendlyName(), id.getDescription(), Precision.round(stat.getTimer().getOneMinuteRate(), 2), stat.getTimer().getCount(),
            avgCost, isOutgoing ? "Outgoing" : "Incoming",
            isOutgoing ? id.getSourceQueue() : null);
    }

    /**
     * Shared by the three queue routes. It parses the encoded server id, asks that server for the
     * queue by id, and returns an empty Optional when the server has no such queue.
     */
    private Optional<MessageQueue> getQueue(RequestContext request, String serverIdStr, String queueId) {
        GatewayContext context = request.getGatewayContext();
        ServerId serverId = ServerId.fromString(serverIdStr);
        return context.getGatewayNetworkManager().getServer(serverId).getQueue(queueId);
    }

    /**
     * Returns the security policies of one zone, localized for the caller. It sends 400 when the
     * zone is missing and 404 when the zone is not among the security zone manager's zones.
     */
    private ZonePoliciesResponse getZonePolicies(RequestContext request, HttpServletResponse resp)
        throws IOException {

        String zoneName = request.getParameter("zone");
        if (zoneName == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Must provide zone");
            return null;
        }

        Collection<String> zones = IgnitionGateway.get().getSecurityZoneManager().getZones();
        // StringUtils.equals compares exactly and is case-sensitive, so "Default" and "default"
        // are different zones. A null entry never matches.
        Optional<String> findZone = zones.stream()
            .filter(z -> StringUtils.equals(z, zoneName))
            .findAny();
        if (findZone.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Zone not found");
            return null;
        }

        // The policy model is fetched only after the zone is confirmed to exist.
        ZoneSecurityPolicyModel model = IgnitionGateway.get().
            getGatewayNetworkSecurityManager()
            .getZonePolicyModel(zoneName);
        // The request's locale is what the adapter uses to turn every LocalizedString and
        // Localized enum into text.
        Locale locale = request.getRequest().getLocale();
        return new ZonePoliciesResponse(locale, model);
    }

    /**
     * Asks the manager to restart the named outgoing connection. A false result becomes a 404
     * naming the resource, and success replies with an empty object.
     */
    private JsonObject resetOutgoingConnection(RequestContext request, HttpServletResponse response, String name) throws IOException {
        GatewayNetworkManagerImpl manager = (GatewayNetworkManagerImpl) request.getGatewayContext().getGatewayNetworkManager();
        boolean success = manager.restartConnection(name);
        if (!success) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource matching %s not found".formatted(name));
            return null;
        }
        return new JsonObject();
    }

    /**
     * Incoming counterpart: requestIncomingConnectionRestart returns false when no resource has
     * that name, which becomes a 404.
     */
    private JsonObject resetIncomingConnection(RequestContext request, HttpServletResponse response, String name) throws IOException {
        GatewayNetworkManagerImpl manager = (GatewayNetworkManagerImpl) request.getGatewayContext().getGatewayNetworkManager();
        boolean success = manager.requestIncomingConnectionRestart(name);
        if (!success) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource matching %s not found".formatted(name));
            return null;
        }
        return new JsonObject();
    }

    /**
     * Finds the incoming-connection resource whose connection id equals remoteId and writes a
     * replacement with the new security status. Checks run in this order: 404 if no resource
     * matches, 403 if the connection is not on the whitelist, 403 if this node is not the
     * redundancy master, and 500 if the modified resource cannot be pushed.
     */
    private JsonObject toggleConnectionApproval(GatewayContext context, HttpServletResponse response, String remoteId, boolean approve) throws IOException {
        NamedResourceHandler<IncomingConnectionResource> handler = getIncomingConnectionsHandler(context);

        // Only the first resource with a matching id is used; later duplicates are never touched.
        @Nullable DecodedResource<IncomingConnectionResource> resource = handler.getResources().stream()
            .filter(r -> r.config().connectionId().equals(remoteId))
            .findFirst()
            .orElse(null);

        if (resource == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No incoming connection matching id %s found".formatted(remoteId));
            return null;
        }

        // This check runs for both approve and deny, so a NotOnWhiteList connection cannot be
        // changed in either direction here.
        if (IncomingConnectionResource.SecurityStatus.NotOnWhiteList.equals(resource.config().securityStatus())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot approve connection %s - it is not on the whitelist".formatted(remoteId));
            return null;
        }

        // This endpoint should only be callable on the master node
        if (!context.getRedundancyManager().isMaster()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot %s connection %s on a backup gateway".formatted(approve ? "approve" : "deny", remoteId));
            return null;
        }

        // Denying writes PendingApproval, not a separate rejected state. The connection id is
        // copied unchanged, and modify keeps the resource's existing name.
        IncomingConnectionResource newResource = new IncomingConnectionResource(
            resource.config().connectionId(),
            approve ? IncomingConnectionResource.SecurityStatus.Approved : IncomingConnectionResource.SecurityStatus.PendingApproval
        );
        // PushException is the only failure caught; it becomes a 500 naming the action and the
        // remote id.
        try {
            handler.modify(resource.name(), newResource);
            return new JsonObject();
        } catch (PushException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to %s incoming connection from %s".formatted(approve ? "approve" : "deny", remoteId));
            return null;
        }
    }

    /**
     * The cast is needed because getIncomingConnectionsHandler belongs to the implementation
     * class.
     */
    private NamedResourceHandler<IncomingConnectionResource> getIncomingConnectionsHandler(GatewayContext context) {
        return ((GatewayNetworkManagerImpl) context.getGatewayNetworkManager()).getIncomingConnectionsHandler();
    }

    /**
     * Lists certificates from the chosen trust list, rejected ones first and trusted ones after.
     * Each is wrapped with its quarantine flag, true for rejected certificates. On the server
     * list, the gateway's own certificate is left out of the trusted set; the client list is not
     * filtered.
     */
    private List<GatewayCertificateRecord> getAllCertificates(String isClientCert) {
        GatewayNetworkTrustListManager manager = Boolean.parseBoolean(isClientCert)
            ? GatewayNetworkTrustListManager.getClientDefault().orElseThrow()
            : GatewayNetworkTrustListManager.getServerDefault().orElseThrow();
        GatewayNetworkTrustListManager.Snapshot snapshot = manager.snapshot();

        // Filter out this gateway's own certs from server connection list
        Collection<GatewayNetworkCertificate> trustedCerts = snapshot.getTrustedCerts().stream().filter(c -> {
            // For the client list, the short-circuit skips getLocalCert entirely. For the server
            // list, getLocalCert runs once per trusted certificate, and a certificate for which it
            // throws is excluded.
            try {
                return Boolean.parseBoolean(isClientCert) || !c.equals(getLocalCert());
            } catch (Exception e) {
                return false;
            }
            }).toList();
        Collection<GatewayNetworkCertificate> rejectedCerts = snapshot.getRejectedCerts();

        // Capacity is the sum of both list sizes, which is exactly the number of records added.
        List<GatewayCertificateRecord> allCerts = new ArrayList<>(trustedCerts.size() + rejectedCerts.size());
        rejectedCerts.stream()
            .map(certificate -> new GatewayCertificateRecord(new GatewayCertificate(certificate, true)))
            .forEach(allCerts::add);
        trustedCerts.stream()
            .map(certificate -> new GatewayCertificateRecord(new GatewayCertificate(certificate, false)))
            .forEach(allCerts::add);

        return allCerts;
    }

    /**
     * Wraps the local certificate as an approved record. Exceptions thrown by getLocalCert
     * propagate to the route.
     */
    private GatewayCertificateRecord getLocalCertRecord() throws Exception {
        return new GatewayCertificateRecord(new GatewayCertificate(getLocalCert(), false));
    }

    /**
     * Loads the keystore file with the password and alias taken from system properties. If the
     * file is missing, or loading or reading the alias fails, the error is logged and theCert
     * stays null. The method then wraps a one-element chain holding null rather than throwing.
     */
    private GatewayNetworkCertificate getLocalCert() throws Exception {
        X509Certificate theCert = null;
        File keystoreFile = IgnitionServer.getMetroKeystorePath().toFile();
        if (keystoreFile.exists()) {
            KeyStore outStore = null;
            // If KeyStore.getInstance succeeds but load throws, outStore is already set but not
            // loaded. getCertificate on an unloaded KeyStore then throws KeyStoreException, which
            // the second catch logs.
            try (FileInputStream storeFis = new FileInputStream(keystoreFile)) {
                outStore = KeyStore.getInstance(KeyStore.getDefaultType());
                outStore.load(storeFis, SystemProps.METRO_KEYSTORE_PASSWORD.getValue().toCharArray());
            } catch (Exception e) {
                logger.errorf("Could not load certificate chain store from %s: %s", keystoreFile.getAbsolutePath(), e.getMessage());
            }
            if (outStore != null) {
                try {
                    theCert = (X509Certificate) outStore.getCertificate(SystemProps.METRO_KEYSTORE_ALIAS.getValue());
                } catch (Exception e) {
                    logger.error("Could not read local certificate from metro-keystore", e);
                }
            }
        }
        return new GatewayNetworkCertificate(new X509Certificate[]{theCert});
    }

    /**
     * Searches trusted certificates first and rejected ones second, matching the digest's hex
     * string exactly. A trusted match has quarantine false, a rejected match has quarantine true,
     * and no match returns null. A digest present in both lists resolves to the trusted entry.
     */
    private GatewayCertificate findCertMatchingDigestHex(String digest, GatewayNetworkTrustListManager manager) {
        GatewayNetworkTrustListManager.Snapshot snapshot = manager.snapshot();

        return snapshot.getTrustedCerts().stream()
            .filter(cert -> cert.getDigest().toHex().equals(digest))
            .findFirst()
            .map(cert -> new GatewayCertificate(cert, false))
            .orElseGet(() ->
                snapshot.getRejectedCerts().stream()
                    .filter(cert -> cert.getDigest().toHex().equals(digest))
                    .findFirst()
                    .map(cert -> new GatewayCertificate(cert, true))
                    .orElse(null)
            );
    }

    /**
     * Removes the certificates whose digest hex strings are listed in the body array, from
     * whichever list of the chosen trust list manager holds each one. On success it returns null
     * without sending an error.
     */
    private Void deleteCertificates(RequestContext request, HttpServletResponse response) throws IOException {

        final List<JsonElement> digests;
        // A body that is not JSON raises JsonParseException, and a non-array body makes
        // getAsJsonArray throw IllegalStateException. Both give 400 with the exception message.
        try {
            digests = JsonParser.parseReader(request.getRequest().getReader())
                .getAsJsonArray()
                .asList();
        } catch (IllegalStateException | IOException | JsonParseException ex) {
            logger.debug("Unable to parse delete certificate(s) request body", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to parse body: " + ex.getMessage());
            return null;
        }

        GatewayNetworkTrustListManager manager = Boolean.parseBoolean(request.getParameter("isClientCert"))
            ? GatewayNetworkTrustListManager.getClientDefault().orElseThrow()
            : GatewayNetworkTrustListManager.getServerDefault().orElseThrow();

        List<GatewayNetworkCertificate.Digest> trustedCertsToDelete = new ArrayList<>();
        List<GatewayNetworkCertificate.Digest> rejectedCertificatesToDelete = new ArrayList<>();

        // Every digest is resolved before anything is removed, so the first unknown digest stops
        // with a 404 naming its index and nothing changes. For example, an unknown third element
        // reports "Item '2'".
        for (int i = 0; i < digests.size(); i++) {
            GatewayCertificate cert = findCertMatchingDigestHex(digests.get(i).getAsString(), manager);
            if (cert == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Item '%d' certificate for provided digest hex not found".formatted(i));
                return null;
            }
            // Quarantined matches go to the rejected removal list, and all others go to the
            // trusted removal list.
            if (cert.isQuarantine()) {
                rejectedCertificatesToDelete.add(cert.cert.getDigest());
            } else {
                trustedCertsToDelete.add(cert.cert.getDigest());
            }
        }

        // Both removal calls are made even when one of the arrays is empty.
        manager.removeRejectedCertificates(rejectedCertificatesToDelete.toArray(new GatewayNetworkCertificate.Digest[0]));
        manager.removeTrustedCertificates(trustedCertsToDelete.toArray(new GatewayNetworkCertificate.Digest[0]));

        return null;
    }

    /**
     * Moves the listed certificates from trusted to rejected. All digests must resolve to
     * currently trusted certificates: an unknown one gives 404, and one already rejected gives
     * 405. Either error names the element's index, and nothing is pushed.
     */
    private Void denyCertificates(RequestContext request, HttpServletResponse response) throws IOException {

        final List<JsonElement> digests;
        try {
            digests = JsonParser.parseReader(request.getRequest().getReader())
                .getAsJsonArray()
                .asList();
        } catch (IllegalStateException | IOException | JsonParseException ex) {
            logger.debug("Unable to parse deny certificate(s) request body", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to parse body: " + ex.getMessage());
            return null;
        }

        GatewayNetworkTrustListManager manager = Boolean.parseBoolean(request.getParameter("isClientCert"))
            ? GatewayNetworkTrustListManager.getClientDefault().orElseThrow()
            : GatewayNetworkTrustListManager.getServerDefault().orElseThrow();

        List<GatewayNetworkCertificate> certsToDeny = new ArrayList<>();
        for (int i = 0; i < digests.size(); i++) {
            GatewayCertificate cert = findCertMatchingDigestHex(digests.get(i).getAsString(), manager);
            if (cert == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Item '%d' certificate for provided digest hex not found".formatted(i));
                return null;
            }
            if (cert.isQuarantine()) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Item '%d' certificate is already denied".formatted(i));
                return null;
            }
            certsToDeny.add(cert.cert);
        }

        // Both halves of the move, removal from trusted by digest and addition to rejected, go
        // into one Diff passed to a single push call.
        GatewayNetworkTrustListManager.Diff diff = GatewayNetworkTrustListManager.Diff.builder()
            .removeTrustedCerts(certsToDeny.stream()
                .map(GatewayNetworkCertificate::getDigest)
                .toList())
            .addRejectedCerts(certsToDeny)
            .build();
        manager.push(diff);

        return null;
    }

    /**
     * Mirror of denyCertificates. Every digest must resolve to a rejected certificate; an already
     * trusted one gives 405. The certificates are then moved from rejected to trusted in one
     * pushed Diff.
     */
    private Void approveCertificates(RequestContext request, HttpServletResponse response) throws IOException {

        final List<JsonElement> digests;
        try {
            digests = JsonParser.parseReader(request.getRequest().getReader())
                .getAsJsonArray()
                .asList();
        } catch (IllegalStateException | IOException | JsonParseException ex) {
            logger.debug("Unable to parse approve certificate(s) request body", ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to parse body: " + ex.getMessage());
            return null;
        }

        GatewayNetworkTrustListManager manager = Boolean.parseBoolean(request.getParameter("isClientCert"))
            ? GatewayNetworkTrustListManager.getClientDefault().orElseThrow()
            : GatewayNetworkTrustListManager.getServerDefault().orElseThrow();

        List<GatewayNetworkCertificate> certsToApprove = new ArrayList<>();
        for (int i = 0; i < digests.size(); i++) {
            GatewayCertificate cert = findCertMatchingDigestHex(digests.get(i).getAsString(), manager);
            if (cert == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Item '%d' certificate for provided digest hex not found".formatted(i));
                return null;
            }
            if (!cert.isQuarantine()) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Item '%d' certificate is already approved".formatted(i));
                return null;
            }
            certsToApprove.add(cert.cert);
        }

        // The Diff removes the rejected entries by digest and adds the same certificates as
        // trusted.
        GatewayNetworkTrustListManager.Diff diffs = GatewayNetworkTrustListManager.Diff.builder()
            .removeRejectedCerts(certsToApprove.stream()
                .map(GatewayNetworkCertificate::getDigest)
                .toList())
            .addTrustedCerts(certsToApprove)
            .build();
        manager.push(diffs);

        return null;
    }

    /**
     * One row of the gateways list. The component names are the JSON keys and match the route's
     * search fields, so renaming one changes both.
     */
    private record GatewayInfo(
        String serverId,
        String name,
        double outgoingTp,
        double incomingTp,
        String route,
        String status,
        String remoteVersion,
        int pending,
        int active
    ) {

        /**
         * Unset strings stay null and unset numbers stay 0. The outGoingTp setter writes the
         * outgoingTp component despite the difference in capitalization.
         */
        public static class Builder {

            private String serverId;
            private String name;
            private double outgoingTp;
            private double incomingTp;
            private String route;
            private String status;
            private String remoteVersion;
            private int pending;
            private int active;

            public Builder serverId(String serverId) {
                this.serverId = serverId;
                return this;
            }

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder outGoingTp(double outGoingTp) {
                this.outgoingTp = outGoingTp;
                return this;
            }

            public Builder incomingTp(double incomingTp) {
                this.incomingTp = incomingTp;
                return this;
            }

            public Builder route(String route) {
                this.route = route;
                return this;
            }

            public Builder status(String status) {
                this.status = status;
                return this;
            }

            public Builder remoteVersion(String remoteVersion) {
                this.remoteVersion = remoteVersion;
                return this;
            }

            public Builder pending(int pending) {
                this.pending = pending;
                return this;
            }

            public Builder active(int active) {
                this.active = active;
                return this;
            }

            public GatewayInfo build() {
                return new GatewayInfo(
                    serverId,
                    name,
                    outgoingTp,
                    incomingTp,
                    route,
                    status,
                    remoteVersion,
                    pending,
                    active
                );
            }
        }

    }

    private record GatewayDetailRecord(
        String name,
        @ListType(GatewayQueueRecord.class) List<GatewayQueueRecord> queues,
        @ListType(GatewayIntentRecord.class) List<GatewayIntentRecord> intents
    ) {

        public static class Builder {

            private String name;
            /**
             * The lists start empty so that addToQueue and addIntent work without calling the
             * setters first. queues() and intents() replace the list, and build passes these same
             * lists rather than copies.
             */
            private List<GatewayQueueRecord> queues = new ArrayList<>();
            private List<GatewayIntentRecord> intents = new ArrayList<>();

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder queues(List<GatewayQueueRecord> queues) {
                this.queues = queues;
                return this;
            }

            public Builder addToQueue(GatewayQueueRecord queue) {
                this.queues.add(queue);
                return this;
            }

            public Builder intents(List<GatewayIntentRecord> intents) {
                this.intents = intents;
                return this;
            }

            public Builder addIntent(GatewayIntentRecord intent) {
                this.intents.add(intent);
                return this;
            }

            public GatewayDetailRecord build() {
                return new GatewayDetailRecord(name, queues, intents);
            }
        }
    }

    /**
     * sendDuration holds the queue's average send duration divided by 1e9, and insertRate is
     * rounded to two decimals. pending and active are the queue's pending and outstanding task
     * counts.
     */
    private record GatewayQueueRecord(
        String displayName,
        String priority,
        int pending,
        int active,
        double insertRate,
        String queueId,
        double sendDuration,
        long total,
        boolean paused
    ) {
    }

    /**
     * total holds the timer's count widened to double, and avgCost is the mean in seconds rounded
     * to two decimals. queue is null for incoming intents.
     */
    private record GatewayIntentRecord(
        String name,
        String description,
        double oneMinRate,
        double total,
        double avgCost,
        String direction,
        @Nullable String queue
    ) {
    }

    /**
     * The boxed and list components are null in summary records and filled only in detailed ones.
     * The last four Long components hold the pending upload and download gauge values.
     */
    private record ConnectionInfoRecord(
        String localUUID,
        String internalId,
        String remoteId,
        String remoteGateway,
        String serverId,
        String description,
        String networkAddr,
        String redundantRole,
        String direction,
        Integer sessionId,
        long lastComm,
        long faultCount,
        String lastError,
        String status,
        Double outgoingBytesRate,
        Double incomingBytesRate,
        long pingTime,
        Long sendThreads,
        Long sendThreadsMax,
        Long receiveThreads,
        Long receiveThreadsMax,
        List<TaskInfoRecord> outgoingTasks,
        List<TaskInfoRecord> incomingTasks,
        JsonArray connectionEvents
    ) {
    }

    /**
     * id is the operation's hashCode and durationSecs is truncated to whole seconds. sourceQueue
     * is set only for outgoing tasks.
     */
    private record TaskInfoRecord(
        int id,
        String taskName,
        String targetGateway,
        long durationSecs,
        @Nullable String sourceQueue
    ) {
    }

    /**
     * Pairs the caller's locale with a zone's policy model. It is serialized only through
     * GsonAdapter, which the shared gson registers for this exact type.
     */
    private record ZonePoliciesResponse(Locale locale, ZoneSecurityPolicyModel model) {

        /**
         * Rejects a null locale or model at construction, so the adapter can use both without
         * checks.
         */
        private ZonePoliciesResponse {
            Objects.requireNonNull(locale, "locale cannot be null");
            Objects.requireNonNull(model, "model cannot be null");
        }

        /**
         * Produces {"policies":[...]} with one object per secured entity: id, optional name and
         * description, and a "properties" array. Each property carries name, optional displayName
         * and description, a type string, enum options where they apply, and an optional default
         * value.
         */
        private static class GsonAdapter implements JsonSerializer<ZonePoliciesResponse> {

            /**
             * Optional keys are omitted rather than written as null: displayName and description
             * appear only when the property has them, and defaultValue only when it is non-null.
             */
            private static JsonElement serializeProperty(
                Locale locale,
                JsonSerializationContext context,
                DescriptiveProperty<?> prop
            ) {
                JsonObject propJsonObject = new JsonObject();

                String propName = prop.getName();
                propJsonObject.addProperty("name", propName);

                LocalizedString displayName = prop.getDisplayName();
                if (displayName != null) {
                    propJsonObject.addProperty("displayName", displayName.toString(locale));
                }

                LocalizedString description = prop.getDescription();
                if (description != null) {
                    propJsonObject.addProperty("description", description.toString(locale));
                }

                // Boolean types map to "boolean", numeric types to "number", and String and enums
                // to "string". Any other type gets no "type" key at all.
                Class<?> propType = prop.getType();
                if (TypeUtilities.isBoolean(propType)) {
                    propJsonObject.addProperty("type", "boolean");
                } else if (TypeUtilities.isNumber(propType)) {
                    propJsonObject.addProperty("type", "number");
                } else if (propType == String.class) {
                    propJsonObject.addProperty("type", "string");
                } else if (Enum.class.isAssignableFrom(propType)) {
                    propJsonObject.addProperty("type", "string");

                    // For enums, each constant becomes {"name": constant name}, plus a localized
                    // displayName when the enum implements Localized. getEnumConstants returns
                    // null only for non-enum classes, which the null check covers.
                    @SuppressWarnings({"unchecked", "rawtypes"}) Object[] options = ((Class<? extends Enum>) propType).getEnumConstants();
                    if (options != null) {
                        JsonArray optionsJsonArray = new JsonArray(options.length);
                        for (Object option : options) {
                            if (option instanceof Enum<?> enumValue) {
                                String enumValueName = enumValue.name();
                                JsonObject optionJsonObject = new JsonObject();
                                optionJsonObject.addProperty("name", enumValueName);
                                // Constants that do not implement Localized are listed by name
                                // only.
                                if (enumValue instanceof Localized localized) {
                                    String optionDisplayName = localized.toString(locale);
                                    optionJsonObject.addProperty("displayName", optionDisplayName);
                                }
                                optionsJsonArray.add(optionJsonObject);
                            }
                        }
                        propJsonObject.add("options", optionsJsonArray);
                    }
                }

                // The default value is serialized with the declared property type when it is
                // known, so the context picks the serializer for that type. When the type is null,
                // it falls back to the value's runtime class.
                Object defaultValue = prop.getDefaultValue();
                if (defaultValue != null) {
                    JsonElement defaultValueJsonElement = propType == null
                        ? context.serialize(defaultValue)
                        : context.serialize(defaultValue, propType);
                    propJsonObject.add("defaultValue", defaultValueJsonElement);
                }

                return propJsonObject;
            }

            /**
             * Turns one secured entity into its JSON object, localizing the entity name and
             * description with the given locale. It serializes every available property in list
             * order.
             */
            private static JsonElement serializeEntityZoneModel(
                Locale locale,
                JsonSerializationContext context,
                SecuredEntityPolicyModel entityZoneModel
            ) {
                JsonObject entityZoneModelJsonObject = new JsonObject();

                String entityId = entityZoneModel.getEntityId();
                entityZoneModelJsonObject.addProperty("id", entityId);

                LocalizedString entityName = entityZoneModel.getEntityName();
                if (entityName != null) {
                    entityZoneModelJsonObject.addProperty("name", entityName.toString(locale));
                }

                LocalizedString entityDescription = entityZoneModel.getEntityDesc();
                if (entityDescription != null) {
                    entityZoneModelJsonObject.addProperty("description", entityDescription.toString(locale));
                }

                List<DescriptiveProperty<?>> availableProps = entityZoneModel.getAvailableProps();
                JsonArray propsJsonArray = new JsonArray(availableProps.size());
                for (DescriptiveProperty<?> prop : availableProps) {
                    JsonElement jsonElement = serializeProperty(locale, context, prop);
                    propsJsonArray.add(jsonElement);
                }
                entityZoneModelJsonObject.add("properties", propsJsonArray);

                return entityZoneModelJsonObject;
            }

            /**
             * Iterates the zone model directly, sizing the array from zoneModel.size(), and wraps
             * the entity array under the single "policies" key.
             */
            @Override
            public JsonElement serialize(
                ZonePoliciesResponse response,
                Type type,
                JsonSerializationContext context
            ) {
                Locale locale = response.locale();
                ZoneSecurityPolicyModel zoneModel = response.model();

                JsonArray jsonArray = new JsonArray(zoneModel.size());
                for (SecuredEntityPolicyModel entityZoneModel : zoneModel) {
                    JsonElement jsonElement = serializeEntityZoneModel(locale, context, entityZoneModel);
                    jsonArray.add(jsonElement);
                }

                JsonObject jsonObject = new JsonObject();
                jsonObject.add("policies", jsonArray);

                return jsonObject;
            }

        }

    }

    /**
     * Keeps only servers whose state equals Connected, converts each server id to its descriptive
     * and encoded strings, and sorts by the descriptive string. No connected servers yields an
     * empty list.
     */
    private List<RemoteGatewayNameAndId> getRemoteServerNames(RequestContext request) {
        List<ServerStatus> allServers = request.getGatewayContext().getGatewayNetworkManager().getServerStatus();
        return allServers.stream()
            .filter(server -> ServerState.Connected.equals(server.getState()))
            .map(ServerStatus::getServerId)
            .map(RemoteGatewayNameAndId::new)
            .sorted(Comparator.comparing(RemoteGatewayNameAndId::descriptiveServerId))
            .toList();
    }

    /**
     * Times a single call to the remote server's RedundancyService. The reply has three keys:
     * "Call Result" is SUCCESS when no exception occurred and FAILURE otherwise, "Response Time
     * (ms)" is the elapsed time, and "Error" is "None" or the failure text.
     */
    private JsonObject testConnectionToServer(RequestContext request, String serverId) {
        JsonObject json = new JsonObject();
        ServiceManager sm = request.getGatewayContext().getGatewayNetworkManager().getServiceManager();

        // start is taken before the service lookup, so the measured time covers the lookup, the
        // remote call, and the time to fail when it fails.
        Instant start = Instant.now();
        String remoteError = "None";

        Instant end;
        try {
            // Any exception, from parsing the id, finding the service or the remote call, is
            // caught, logged and reported.
            sm.getService(ServerId.fromString(serverId), RedundancyService.class).get().getActivityLevel();
            end = Instant.now();
        } catch (Exception e) {
            // When the exception has a blank message, toString() is used instead, which still
            // names the exception class.
            if (StringUtils.isBlank(e.getMessage())) {
                remoteError = e.toString();
            } else {
                remoteError = e.getMessage();
            }
            logger.error("Exception when calling remote service from diagnostics page.", e);
            end = Instant.now();
        }

        // Success is judged by the remoteError text still being the "None" value it was
        // initialised to.
        json.addProperty("Call Result", "None".equals(remoteError) ? "SUCCESS" : "FAILURE");
        json.addProperty("Response Time (ms)", start.until(end, ChronoUnit.MILLIS));
        json.addProperty("Error", remoteError);

        return json;
    }

    /**
     * Returns the tag provider names of a connected remote server, sorted alphabetically, as
     * records with a single name. A null server id, or a server that is not Connected, sets 404
     * and returns no items.
     */
    private List<RemoteTagProviderRecord> getRemoteTagProviderNames(RequestContext req, HttpServletResponse res) {
        ServerId serverId = ServerId.fromString(req.getParameter("serverId"));
        // A null result from ServerId.fromString is treated as a missing parameter. setStatus is
        // used rather than sendError, so the body is left to the route.
        if (serverId == null) {
            logger.errorf("Missing required parameter 'serverId'");
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        GatewayNetworkManager gatewayNetworkManager = req.getGatewayContext().getGatewayNetworkManager();

        // Providers are requested only for servers reported as Connected, so no call is made to a
        // disconnected or undefined server.
        if (gatewayNetworkManager.getServerState(serverId) == ServerState.Connected) {
            TagProviderService2 svc = gatewayNetworkManager.getServiceManager().getService(serverId, TagProviderService2.class).get();
            return svc.getProviders().stream()
                .map(RemoteTagProviderRecord::new)
                .sorted(Comparator.comparing(RemoteTagProviderRecord::name))
                .toList();
        }

        logger.debug(String.format("Will not try to browse remote tag providers on '%s', the server is either not defined or not connected.", serverId));
        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return null;
    }

    /**
     * The convenience constructor fills both strings from one ServerId: the descriptive form for
     * display and sorting, and the encoded form for later requests.
     */
    private record RemoteGatewayNameAndId(String descriptiveServerId, String encodedServerId) {
        public RemoteGatewayNameAndId(ServerId serverId) {
            this(serverId.toDescriptiveString(), serverId.toEncodedString());
        }
    }

    /**
     * Single-field record so that the list route can search and sort providers by "name".
     */
    private record RemoteTagProviderRecord(String name) {
    }

    /**
     * Delegates to the implementation class, hence the cast, and returns its per-connection queue
     * dumps unchanged.
     */
    private List<GatewayNetworkManagerImpl.ConnectionQueueDump> dumpQueues(RequestContext req, HttpServletResponse resp) {
        GatewayNetworkManagerImpl mgr = (GatewayNetworkManagerImpl) req.getGatewayContext().getGatewayNetworkManager();
        return mgr.dumpGatewayNetworkQueues();
    }

    /**
     * Flattened certificate row for the certificate list routes. status is "Not Approved" for
     * quarantined (rejected) certificates and "Approved" otherwise, and digest is the hex form
     * that the delete, deny and approve routes expect in their request bodies.
     */
    private record GatewayCertificateRecord(
        String commonName,
        String serial,
        String issuer,
        String status,
        String digest
    ) {
        /**
         * Reads the serial number from the wrapped X509 certificate and converts it to a decimal
         * string with BigInteger.toString.
         */
        public GatewayCertificateRecord(GatewayCertificate cert) {
            this(
                cert.certCommonName,
                cert.cert.getCertificate().getSerialNumber().toString(),
                cert.getCertIssuer(),
                cert.isQuarantine() ? "Not Approved" : "Approved" ,
                cert.cert.getDigest().toHex()
            );
        }
    }

}
