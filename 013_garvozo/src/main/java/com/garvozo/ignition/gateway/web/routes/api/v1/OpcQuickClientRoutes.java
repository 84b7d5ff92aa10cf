/*
 * Serves HTTP routes for an OPC quick client: browsing nodes, one-off reads and writes, and
 * managing a subscription for each web session. mount registers each path with its handler, its
 * renderer or item serializer, its access rules and its OpenAPI metadata. Handlers parse query
 * parameters or JSON bodies with one shared Gson, call the gateway's OPC connection manager or the
 * subscription manager, and return records that are rendered to JSON. Subscription state lives in
 * a single QuickClientSubscriptionManager held by the instance and keyed by a name built from the
 * caller's session id, so subscribe, rate change, listing, unsubscribe and delete calls from one
 * session all act on the same subscription. Failures either go out through sendError with a null
 * return, or come back as a Response whose success is false.
 */
package com.garvozo.ignition.gateway.web.routes.api.v1;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.auth.session.Session;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteMounterContext;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.util.BasicWriteRequest;
import com.garvozo.ignition.gateway.web.components.quickclient.QuickClientSubscriptionManager;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Each instance owns its own subscription manager, so the routes must be mounted from one instance
 * for every session's state to live in one place.
 */
public class OpcQuickClientRoutes {
    /**
     * Tag shared by every route's OpenAPI entry so the docs group them together.
     */
    protected static final String API_TAG_GROUP = "opc-quick-client";
    /**
     * One Gson serves both request parsing and response rendering for every route; serializeNulls
     * makes Nullable record fields appear as JSON null rather than being dropped, and
     * QualifiedValue instances use the custom serializer below.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(QualifiedValue.class, new QualifiedValueSerializer())
        .serializeNulls().create();
    /**
     * Created once with the gateway singleton and shared by all requests and sessions; entries are
     * separated only by the subscription name that getSubscriptionName derives per session.
     */
    private final QuickClientSubscriptionManager subscriptionManager = new QuickClientSubscriptionManager(
        IgnitionGateway.get()
    );

    /**
     * Registers eight routes: GET browse, GET read, POST write, POST subscription-rate, GET and
     * DELETE subscription, POST subscribe and DELETE unsubscribe. The GET routes use a chain of
     * access-control strategies, while the mutating routes use requirePermission(WRITE).
     */
    public void mount(RouteGroup route) {
        @SuppressWarnings("unused") String urlRoot = "/opc/quickclient";

        // List route, so the handler returns items and the framework serializes them with GSON
        // against the BrowseResult schema; the search fields are the BrowseResult component names.
        route.newRoute("/opc/quickclient/browse")
            .itemListHandler(this::browse)
            .ignoredFields("server", "nodeId")
            .searchFields("server", "nodeId", "displayName", "description", "dataType", "elementType")
            .itemSchema(SchemaUtil.fromType(BrowseResult.class))
            .itemSerializer(GSON)
            .method(HttpMethod.GET)
            .accessControl(new WebUiSession.CsrfWebUiSessionAccessControl(PermissionType.WRITE) {
                // The empty override means the anonymous subclass runs no check in validate when
                // given the route mounter context; the other CSRF session behaviour comes from the
                // base class.
                @Override
                public void validate(RouteMounterContext routeMounterContext) {}
            }).accessControl(ApiTokenManager.TOKEN_WRITE).accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Browse OPC Connection")
                .description("Browse a node on an OPC Connection.")
                .queryParameter("server",
                    "The name of the OPC server to browse.",
                    false, JsonType.STRING,
                    JsonUtilities.asJsonObject("server", "Ignition OPC UA Server")
                )
                .queryParameter("nodeId",
                    "The nodeId of the OPC item to browse.",
                    false, JsonType.STRING,
                    JsonUtilities.asJsonObject("nodeId", "i=2253")
                )
                .response(200, "Browse successful.")
                .response(500, "Error browsing OPC connection."))
            .nocache()
            .mount();

        // Single-object route: the handler's OpcItemRecord, or null after an error has been sent,
        // is passed to GSON::toJson.
        route.newRoute("/opc/quickclient/read")
            .handler(this::read)
            .renderer(GSON::toJson)
            .type("application/json")
            .method(HttpMethod.GET)
            .accessControl(new WebUiSession.CsrfWebUiSessionAccessControl(PermissionType.WRITE) {
            // Same empty validate override as on the browse route.
            @Override
            public void validate(RouteMounterContext routeMounterContext) {}
        }).accessControl(ApiTokenManager.TOKEN_WRITE).accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Read OPC Value")
                .description("Read the value of an OPC node.")
                .queryParameter("server",
                    "The name of the OPC server to browse.",
                    false, JsonType.STRING,
                    JsonUtilities.asJsonObject("server", "Ignition OPC UA Server")
                )
                .queryParameter("nodeId",
                    "The nodeId of the OPC item to read.",
                    false, JsonType.STRING,
                    JsonUtilities.asJsonObject(
                        "nodeId", "ns=1;s=[simulator]T4/T4:2/T4:2.PRE"
                    )
                )
                .response(200, "OPC read successful.", "application/json",
                    SchemaUtil.fromType(OpcItemRecord.class))
            )
            .nocache()
            .mount();

        // The body is parsed into WriteRequest, whose value is a string that the handler coerces
        // to the node's current type before writing.
        route.newRoute("/opc/quickclient/write")
            .handler(this::write)
            .renderer(GSON::toJson)
            .type("application/json")
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .acceptedTypes("application/json")
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Write OPC Value")
                .description("Write a value to an OPC node.")
                .requestBody("The value to write to the specified OPC item.",
                    true, "application/json", SchemaUtil.fromType(WriteRequest.class)
                )
                .response(200, "OPC write successful.", "application/json",
                    SchemaUtil.fromType(OpcItemRecord.class))
                .response(400, "Missing or malformed request body.")
            )
            .mount();

        // Changes the rate of the caller's existing subscription; it does not create one, and the
        // handler answers 404 when none exists.
        route.newRoute("/opc/quickclient/subscription-rate")
            .handler(this::updateRate)
            .renderer(GSON::toJson)
            .type("application/json")
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Change Subscription Rate")
                .description("Change the rate of the Quick Client OPC Subscription.")
                .requestBody("A JSON object with the new subscription rate.",
                    true, "application/json", SchemaUtil.fromType(SubscriptionRate.class)
                )
                .response(200, "Subscription rate change successful.",
                    "application/json", SchemaUtil.fromType(Response.class)
                )
                .response(400, "Missing or malformed request body.")
                .response(500, "Error changing subscription rate.")
            )
            .mount();

        // Lists the caller's subscribed nodes with their latest values; this GET and the DELETE
        // below share one path and differ only by method.
        route.newRoute("/opc/quickclient/subscription")
            .itemListHandler(this::getSubscription)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(SubscriptionNode.class))
            .searchFields("subscriptionName", "server", "nodeId", "value", "quality", "dataType", "timestamp")
            .method(HttpMethod.GET)
            .accessControl(new WebUiSession.CsrfWebUiSessionAccessControl(PermissionType.WRITE) {
                // Same empty validate override as on the browse route.
                @Override
                public void validate(RouteMounterContext routeMounterContext) {}
            }).accessControl(ApiTokenManager.TOKEN_WRITE).accessControl(SecurityZoneAccessControlStrategy.ZONE_WRITE)
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Get Subscribed OPC Items")
                .description("List all OPC Items for the current subscription.")
                .response(200, "Subscription received successfully.")
                .response(500, "Error retrieving subscription.")
            )
            .nocache()
            .mount();

        // Destroys the caller's whole subscription; failures come back in the Response body rather
        // than as an error status.
        route.newRoute("/opc/quickclient/subscription")
            .method(HttpMethod.DELETE)
            .requirePermission(PermissionType.WRITE)
            .handler(this::deleteSubscription)
            .renderer(GSON::toJson)
            .type("application/json")
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Clear Subscription")
                .description("Removes all subscribed items and destroys subscription.")
                .response(200, "Subscription cleared successfully.", "application/json",
                    SchemaUtil.fromType(Response.class)
                )
                .response(500, "Error clearing subscription.")
            )
            .mount();

        // Adds every item in the body to the caller's subscription at the rate given in the same
        // body.
        route.newRoute("/opc/quickclient/subscribe")
            .handler(this::subscribe)
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .acceptedTypes("application/json")
            .renderer(GSON::toJson)
            .type("application/json")
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Subscribe OPC Items")
                .description("Subscribe OPC items for the current subscription.")
                .requestBody("JSON body containing list of OPC subscription details.", true,
                    "application/json", SchemaUtil.fromType(SubscriptionRequest.class)
                )
                .response(200, "Subscription received successfully.", "application/json",
                    SchemaUtil.fromType(SubscribeResponse.class)
                )
                .response(400, "Missing or malformed request body.")
                .response(500, "Error subscribing to items.")
            )
            .mount();

        // Removes the listed items, each identified by server, nodeId and quickClientId, from the
        // caller's subscription.
        route.newRoute("/opc/quickclient/unsubscribe")
            .handler(this::unsubscribe)
            .method(HttpMethod.DELETE)
            .requirePermission(PermissionType.WRITE)
            .acceptedTypes("application/json")
            .renderer(GSON::toJson)
            .type("application/json")
            .openApi(api -> api.internal()
                .tag(OpcQuickClientRoutes.API_TAG_GROUP)
                .summary("Unsubscribe OPC Items")
                .description("Unsubscribe OPC items from the current subscription.")
                .requestBody("JSON body containing a list of OPC items to unsubscribe.", true,
                    "application/json", SchemaUtil.fromType(SubscriptionRequest.class)
                )
                .response(200, "Successfully unsubscribed OPC items.", "application/json",
                    SchemaUtil.fromType(UnSubscribeResponse.class)
                )
                .response(400, "Missing or malformed request body.")
                .response(500, "Error unsubscribing items.")
            )
            .mount();
    }

    /**
     * Any exception from destroy is caught and reported as success false with the exception
     * message, and no error status is set on the response.
     */
    private Response deleteSubscription(RequestContext req, HttpServletResponse res) {
        try {
            subscriptionManager.destroy(getSubscriptionName(req));
        } catch (Exception ex) {
            return new Response(false, ex.getMessage());
        }
        return new Response(true, "Successfully destroyed subscription.");
    }

    /**
     * Browses one node and returns its children as BrowseResult records, sorted so that entries
     * with the same element type sit together.
     */
    private List<BrowseResult> browse(RequestContext req, HttpServletResponse res) throws IOException {
        try {
            // Unlike read, the parameters are not checked for null here; whatever the constructor
            // or the browse throws is caught below and turned into a 500.
            ServerNodeId serverNodeId = new ServerNodeId(
                req.getParameter("server"),
                req.getParameter("nodeId")
            );
            return req.getGatewayContext().getOpcManager().browse(serverNodeId).stream()
                .map(r -> new BrowseResult(
                    r.getServerNodeId().serverName(),
                    r.getNodeId(),
                    r.getDisplayName(),
                    r.getDescription(),
                    r.getDatatype().getSimpleName(),
                    r.getElementType().name()
                )).sorted((o1, o2) -> {
                    // Same element type: order by display name ignoring case, so "alpha" sorts
                    // before "Beta".
                    if (Objects.equals(o1.elementType(), o2.elementType)) {
                        return o1.displayName.compareToIgnoreCase(o2.displayName);
                    }
                    // Different element types are compared in reverse, so an element type name
                    // such as "Tag" lists before "Folder".
                    return o2.elementType().compareTo(o1.elementType());
                })
                .toList();
        } catch (Exception e) {
            // sendError commits the 500 with the message, and returning null tells the item-list
            // handler there is nothing to serialize.
            res.sendError(500, "Error browsing OPC connection: %s".formatted(e.getMessage()));
            return null;
        }
    }

    private OpcItemRecord read(RequestContext req, HttpServletResponse res) throws IOException {
        // Null means a parameter was missing and a 400 has already been sent, so nothing more may
        // be written.
        ServerNodeId serverNodeId = getServerNodeId(req, res);
        if (serverNodeId == null) {
            return null;
        }
        // A single-element list is passed, so fromRead takes index 0 as the answer for this node.
        List<QualifiedValue> result = req.getGatewayContext()
            .getOpcManager()
            .read(Collections.singletonList(serverNodeId));
        return OpcItemRecord.fromRead(serverNodeId.toString(), result);
    }

    /**
     * Writes a string value to one node after converting it to the type the node currently holds.
     */
    private WriteResponse write(RequestContext req, HttpServletResponse res) throws IOException {
        WriteRequest writeRequest;
        // Both a parse exception and a null result, which is what an empty body gives, lead to a
        // 400 with no message.
        try {
            writeRequest = GSON.fromJson(req.getRequest().getReader(), WriteRequest.class);
        } catch (Exception e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        if (writeRequest == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        OpcConnectionManager opcManager = req.getGatewayContext().getOpcManager();
        ServerNodeId serverNodeId = getServerNodeId(writeRequest.server, writeRequest.nodeId);
        // Read the node first only to learn the runtime class of its present value; the value read
        // is not written back.
        QualifiedValue readResult = opcManager
            .read(Collections.singletonList(serverNodeId))
            .get(0);
        // With bad quality or a null value there is no class to copy, so Object is used. Example:
        // a node holding Integer 5 with a request value of "42" makes type Integer, and "42" is
        // coerced to that class.
        Class<?> type = Object.class;
        if (readResult.getQuality().isGood() && readResult.getValue() != null) {
            type = readResult.getValue().getClass();
        }
        Object value = TypeUtilities.coerce(writeRequest.value, type);
        // One write request for one node, so fromWrite reads the first quality code as the result.
        List<QualityCode> result = opcManager.write(Collections.singletonList(new BasicWriteRequest(
            serverNodeId,
            value
        )));
        return WriteResponse.fromWrite(serverNodeId, result);
    }

    /**
     * Builds the list for the subscription GET from the caller's subscription; no subscription
     * yields an empty list instead of an error.
     */
    private List<SubscriptionNode> getSubscription(RequestContext req, HttpServletResponse res) {
        QuickClientSubscriptionManager.Subscription sub = subscriptionManager.get(getSubscriptionName(req));
        if (sub == null) {
            return Collections.emptyList();
        }
        List<QuickClientSubscriptionManager.QuickClientNode> nodes = sub.getNodes();
        // The rate is stored on the subscription, so every returned node carries the same rate
        // value.
        Integer rate = sub.getRate();
        // Each value-derived field is null until the node has received a value; value and dataType
        // are also null when the received value itself is null, while quality and timestamp still
        // come from it. The timestamp is the value's Date in epoch milliseconds.
        return nodes.stream()
            .map(n -> new SubscriptionNode(
                n.getQuickClientId(),
                n.getSubscriptionName(),
                n.getServerNodeId().serverName(),
                n.getNodeId(),
                n.getValue() != null && n.getValue().getValue() != null
                    ? TypeUtilities.toString(n.getValue().getValue())
                    : null,
                n.getValue() != null
                    ? n.getValue().getQuality().toString()
                    : null,
                n.getValue() != null && n.getValue().getValue() != null
                    ? n.getValue().getValue().getClass().getSimpleName()
                    : null,
                n.getValue() != null
                    ? n.getValue().getTimestamp().getTime()
                    : null,
                rate
            )).toList();
    }

    /**
     * Unlike write and updateRate, parse exceptions are not caught here and leave the handler
     * through its throws clause; only a null body or a null items list is answered with 400.
     */
    private SubscribeResponse subscribe(RequestContext req, HttpServletResponse res) throws Exception {
        SubscriptionRequest subscriptionRequest = GSON.fromJson(
            req.getRequest().getReader(),
            SubscriptionRequest.class
        );
        if (subscriptionRequest == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or malformed request body.");
            return null;
        }
        // rate is a primitive int, so it can never be null and is used as given for every item in
        // the request.
        int rate = subscriptionRequest.rate;

        if (subscriptionRequest.items == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or malformed request body.");
            return null;
        }

        // Items are added one at a time in list order; the subscription name is recomputed for
        // each item from the same session, so all items go to one subscription.
        subscriptionRequest.items.forEach(item -> {
            ServerNodeId serverNodeId = getServerNodeId(item.server, item.nodeId);
            subscriptionManager.addNode(
                serverNodeId.serverName(),
                getSubscriptionName(req),
                rate,
                serverNodeId
            );
        });

        // The response echoes the requested items and rate rather than reading back the
        // subscription's state.
        return new SubscribeResponse(true, rate, subscriptionRequest.items);
    }

    /**
     * Removes the listed nodes from the caller's subscription; a null body gives 400, while any
     * exception during removal gives a 500 carrying its message.
     */
    private UnSubscribeResponse unsubscribe(RequestContext req, HttpServletResponse res) throws Exception {
        UnsubscribeRequest unsubscriptionRequest = GSON.fromJson(
            req.getRequest().getReader(),
            UnsubscribeRequest.class
        );
        if (unsubscriptionRequest == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or malformed request body.");
            return null;
        }

        try {
            // Each item is located by subscription name, server and node id together with its
            // quickClientId, as returned earlier by the subscription GET.
            unsubscriptionRequest.items.forEach(item -> {
                subscriptionManager.removeNode(
                    getSubscriptionName(req),
                    getServerNodeId(item.server, item.nodeId),
                    item.quickClientId
                );
            });
        } catch (Exception e) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return null;
        }
        return new UnSubscribeResponse(true, unsubscriptionRequest.items);
    }

    /**
     * Parse failures and a null result are told apart in the 400 message: malformed JSON gives
     * "Missing or malformed request body.", and an empty body gives "Error deserializing
     * request.".
     */
    private Response updateRate(RequestContext req, HttpServletResponse res) throws IOException {
        SubscriptionRate rateRequest;
        try {
            rateRequest = GSON.fromJson(req.getRequest().getReader(), SubscriptionRate.class);
        } catch (Exception e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or malformed request body.");
            return null;
        }
        if (rateRequest == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error deserializing request.");
            return null;
        }

        QuickClientSubscriptionManager.Subscription subscription = subscriptionManager.get(getSubscriptionName(req));
        // Only the status is set, with no message, and the null return leaves the body to the
        // renderer.
        if (subscription == null) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        // The node list is taken before the rate changes and is used only for the count in the
        // message. Example: 3 nodes and rate 1000 give "Successfully resubscribed to 3 items at
        // 1000ms".
        List<QuickClientSubscriptionManager.QuickClientNode> nodes = subscription.getNodes();
        subscription.setRate(rateRequest.rate);
        return new Response(true, "Successfully resubscribed to %s items at %sms".formatted(
            nodes.size(),
            rateRequest.rate
        ));
    }

    /**
     * Body of the subscription-rate route; the message text reads the value as milliseconds.
     */
    private record SubscriptionRate(
        @Description("The rate of the subscription.")
        int rate
    ) {}

    /**
     * Body of the write route; value stays a string here and is converted in write from the class
     * of the node's current value.
     */
    private record WriteRequest(
        @Description("The name of the OPC Server for this item.")
        String server,
        @Description("The nodeId for the OPC item.")
        String nodeId,
        @Description("The value to write.")
        String value
    ) {}

    /**
     * Identifies one node to subscribe; it is also echoed back in SubscribeResponse.
     */
    private record SubscriptionItem(
        @Description("The name of the OPC Server for this item.")
        String server,
        @Description("The nodeId for the OPC item.")
        String nodeId
    ) {}

    /**
     * Body of the subscribe route; one rate applies to all items.
     */
    private record SubscriptionRequest(
        @Description("Rate to subscribe items")
        int rate,
        @Description("List of SubscriptionItems")
        @ListType(SubscriptionItem.class)
        List<SubscriptionItem> items
    ) {}

    /**
     * Body of the unsubscribe route; its elements also carry the quickClientId that the
     * subscription manager needs to find each node.
     */
    private record UnsubscribeRequest(
        @Description("List of SubscriptionItems")
        @ListType(SubscriptionItem.class)
        List<UnSubscriptionItem> items
    ) {}

    private record UnSubscriptionItem(
        @Description("The name of the OPC Server for this item.")
        String server,
        @Description("The nodeId for the OPC item.")
        String nodeId,
        @Description("Unique identifier for this quick client node.")
        UUID quickClientId
    ) {}

    /**
     * Row returned by the subscription GET; the Nullable fields stay null until the subscribed
     * node has delivered a value.
     */
    private record SubscriptionNode(
        @Description("Unique identifier for this quick client node.")
        UUID quickClientId,
        @Description("The name of this quick client subscription.")
        String subscriptionName,
        @Description("The name of the OPC Server for this item.")
        String server,
        @Description("The nodeId for the OPC item.")
        String nodeId,
        @Description("The last known value of the subscribed item.")
        @Nullable
        String value,
        @Description("The last known quality of the subscribed item.")
        @Nullable
        String quality,
        @Description("The datatype of the subscribed item.")
        @Nullable
        String dataType,
        @Description("The timestamp of the subscribed item.")
        @Nullable
        Long timestamp,
        @Description("The rate of the subscribed item.")
        int rate
    ) {}


    /**
     * Result of a single write, giving the quality name and the diagnostic message of the first
     * returned code.
     */
    private record WriteResponse(
        @Description("The name of the OPC Server for this item.")
        String server,
        @Description("The NodeId for the OPC item.")
        String nodeId,
        @Description("The quality of the write operation.")
        String quality,
        @Description("Message from the write operation, if any.")
        @Nullable
        String message
    ) {
        /**
         * Uses only index 0 of results, since write always sends one request; the quality name
         * comes from a QualityCode rebuilt from the returned code.
         */
        private static WriteResponse fromWrite(ServerNodeId serverNodeId, List<QualityCode> results) {
            QualityCode first = results.get(0);
            return new WriteResponse(
                serverNodeId.serverName(),
                serverNodeId.nodeId(),
                new QualityCode(first.getCode()).getName(),
                first.getDiagnosticMessage()
            );
        }
    }

    /**
     * Result of a single read: the value as a string, its simple class name, its quality name and
     * its timestamp in epoch milliseconds.
     */
    private record OpcItemRecord(
        @Description("The name of the OPC Server for this item.")
        String server,
        @Description("The last known value of the subscribed item.")
        @Nullable
        String value,
        @Description("The datatype of the subscribed item.")
        @Nullable
        String dataType,
        @Description("The last known quality of the subscribed item.")
        @Nullable
        String quality,
        @Description("The timestamp subscribed item.")
        @Nullable
        Long timestamp
    ) {
        private static OpcItemRecord fromRead(
            String server,
            List<QualifiedValue> results
        ) {
            // Only the first result is used, matching the single-node list that read passes in.
            QualifiedValue first = results.get(0);
            return new OpcItemRecord(
                server,
                TypeUtilities.toString(first.getValue()),
                first.getValue() != null
                    ? first.getValue().getClass().getSimpleName()
                    : null,
                first.getQuality().getName(),
                first.getTimestamp().getTime()
            );
        }
    }

    /**
     * One browse child: its server name, node id, display name, description, simple data type
     * class name and element type enum name.
     */
    private record BrowseResult(
        @Description("The name of the OPC Server for this item.")
        String server,
        @Description("The nodeId for the OPC item.")
        String nodeId,
        @Description("The display name for the OPC item.")
        String displayName,
        @Description("The description for the OPC item.")
        String description,
        @Description("The data type for the OPC item.")
        String dataType,
        @Description("The element type for the OPC item.")
        String elementType
    ) {}

    /**
     * Generic success flag and message, used by the delete and subscription-rate routes.
     */
    private record Response(
        @Description("Whether this call was successful.")
        boolean success,
        @Description("Response message, if any.")
        @Nullable
        String message
    ) {}

    /**
     * Echo of a subscribe call: the rate used and the items as they were sent.
     */
    private record SubscribeResponse(
        @Description("Whether this call was successful.")
        boolean success,
        @Description("The rate of the subscription (ms).")
        int rate,
        @Description("List of items in response.")
        @Nullable
        List<SubscriptionItem> items
    ) {}

    /**
     * Echo of an unsubscribe call listing the items as they were sent.
     */
    private record UnSubscribeResponse(
        @Description("Whether this call was successful.")
        boolean success,
        @Description("List of items in response.")
        @Nullable
        List<UnSubscriptionItem> items
    ) {}

    /**
     * Reads server then nodeId from the query; the first one missing gets a 400 naming it, and
     * null is returned so the caller stops.
     */
    @Nullable
    private ServerNodeId getServerNodeId(RequestContext req, HttpServletResponse res) throws IOException {
        String serverNodeId = req.getParameter("server");
        if (serverNodeId == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: server");
            return null;
        }
        String nodeId = req.getParameter("nodeId");
        if (nodeId == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter: nodeId");
            return null;
        }

        return getServerNodeId(serverNodeId, nodeId);
    }

    /**
     * Plain constructor call with no checks, used where values come from a JSON body rather than
     * from query parameters.
     */
    private ServerNodeId getServerNodeId(String serverNodeId, String nodeId) {
        return new ServerNodeId(serverNodeId, nodeId);
    }

    /**
     * Writes a QualifiedValue as an object with just two string properties, value (via toString)
     * and quality (via its name); the timestamp is left out.
     */
    private static class QualifiedValueSerializer implements JsonSerializer<QualifiedValue> {
        @Override
        public JsonElement serialize(QualifiedValue value, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("value", value.getValue().toString());
            json.addProperty("quality", value.getQuality().getName());
            return json;
        }
    }

    /**
     * Builds "subscription_" plus the id of the caller's web session, for example session id "abc"
     * gives "subscription_abc". When no session is found the result is null, and that null is
     * passed on to the subscription manager.
     */
    private static String getSubscriptionName(RequestContext req) {
        return req.getGatewayContext().getWebResourceManager()
            .getWebSessionManager()
            .findSession(req)
            .map(Session::getId)
            .map(id -> "subscription_%s".formatted(id))
            .orElse(null);
    }
}
