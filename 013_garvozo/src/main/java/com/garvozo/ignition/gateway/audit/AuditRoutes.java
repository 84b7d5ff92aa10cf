/*
 * Registers two read-only JSON HTTP routes under the "audit" tag: one lists the audit profile
 * names offered by another gateway's audit service, the other queries a local audit profile and
 * returns its records. mount must be given the route group before either route exists. Each
 * handler reads its path and query parameters and checks them in order. On the first failure it
 * calls sendError and returns an empty list; otherwise it returns items that the route is
 * configured to serialize with the shared Gson instance. The log query builds a query request,
 * collects the streamed records into a list and maps each one into a flat response record.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AuditRoutes {

    /**
     * Tag string used in the OpenAPI documentation of both routes, so they are grouped together.
     */
    public static final String API_GROUP = "audit";

    /**
     * One Gson instance is shared by every request; Gson instances are thread-safe. It serves as
     * the item serializer for both routes and as the renderer for the remote-profiles route.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Name of the pre-query record cap parameter. It is used in the ignored-field list, the
     * OpenAPI text and the handler lookup, so all three stay in step.
     */
    private static final String PARAM_RECORD_LIMIT = "maxRecordLimit";

    /**
     * Logger named after the runtime class; only the catch-all branch of getAuditEvents writes to
     * it.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build(getClass().getName());

    public AuditRoutes() {}

    /**
     * Each builder chain is configured fully and then ends with mount(), which attaches that route
     * to the group; settings placed after mount() would not be part of the chain.
     */
    public void mount(RouteGroup routes) {
        // The ":serverId" segment is the value getRemoteAuditLogProfiles reads as the "serverId"
        // parameter. Items are AuditProfileNameRecord objects, and their "name" component is the
        // declared search field.
        routes.newRoute("/audit/remote-profiles/:serverId")
            .itemListHandler(this::getRemoteAuditLogProfiles)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(AuditProfileNameRecord.class))
            .searchFields("name")
            .renderer(GSON::toJson)
            .method(HttpMethod.GET)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Get Remote Audit Profile Names")
                .description(
                    "Returns a list of available audit log profile names for the provided server " +
                        "id"
                )
                .pathParameter(
                    "serverId",
                    "ServerId in encoded form (such as '_0:0:controller') of the remote gateway.",
                    true,
                    JsonType.STRING,
                    JsonUtilities.asJsonObject("serverId", "_0:0:controller")
                )
                .response(HttpServletResponse.SC_OK,
                    "Remote audit profiles returned successfully."
                )
                .response(
                    HttpServletResponse.SC_NOT_FOUND,
                    "ServerId is invalid or unavailable."
                )
                .response(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error accessing remote profiles on the given server."
                )
            )
            .mount();

        // The parameters passed to ignoredFields are exactly the ones getAuditEvents reads itself
        // to build its query. nocache() is applied before this route is mounted.
        routes.newRoute("/audit/log/:name")
            .itemListHandler(this::getAuditEvents)
            .itemSerializer(GSON)
            .ignoredFields(
                "actorFilter",
                "actionFilter",
                "targetFilter",
                "valueFilter",
                "systemFilter",
                "contextFilter",
                "startTime",
                "endTime",
                PARAM_RECORD_LIMIT)
            .itemSchema(SchemaUtil.fromType(AuditRecordResponse.class))
            .method(HttpMethod.GET)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Audit Log")
                .description("Retrieve audit events for a given audit profile")
                .pathParameter(
                    "name",
                    "The name of the audit log to query.",
                    JsonType.STRING
                )
                .queryParameter(
                    "actorFilter",
                    "A filter string used to restrict the results by actor.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'actorFilter': 'admin'}")
                )
                .queryParameter(
                    "actionFilter",
                    "A filter string used to restrict the results by action.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'actionFilter': 'some action'}")
                )
                .queryParameter(
                    "targetFilter",
                    "A filter string used to restrict the results by target.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'targetFilter': 'admin'}")
                )
                .queryParameter(
                    "valueFilter",
                    "A filter string used to restrict the results by value.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'valueFilter': 'some value'}")
                )
                .queryParameter(
                    "systemFilter",
                    "A filter string used to restrict the results by system.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'systemFilter': 'sys:Ignition'}")
                )
                .queryParameter(
                    "contextFilter",
                    "An ApplicationScope character set for scopes. 'C' for Client, 'D' for Designer, 'G' for Gateway, 'A' for All.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'contextFilter': 'CD'}")
                )
                .queryParameter(
                    "startTime",
                    "Include results starting from this timestamp (Epoch millis).",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'startTime': 'CD'}")
                )
                .queryParameter(
                    "endTime",
                    "Include results up to this timestamp (Epoch millis).",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'endTime': 'CD'}")
                )
                .queryParameter(
                    "maxRecordLimit",
                    "The maximum number of records to request from the audit profile. This differs from the 'limit' parameter as this limit is applied before sorting, filtering or paging are applied.",
                    false,
                    JsonType.INTEGER,
                    JsonParser.parseString("{'maxRecordLimit': 100000}")
                )
                .response(HttpServletResponse.SC_OK,
                    "Returns a List of Audit Records.",
                    "application/json",
                    SchemaUtil.fromType(AuditRecordResponse.class)
                )
                .response(HttpServletResponse.SC_BAD_REQUEST,
                    "Missing the 'name' path parameter or a parameter is invalid.")
                .response(HttpServletResponse.SC_NOT_FOUND,
                    "The requested audit profile does not exist")
                .response(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "An error occurred while querying the audit profile."
                )
            )
            .nocache()
            .mount();
    }

    /**
     * Resolves the serverId path text to a ServerId, then asks the gateway network's service
     * manager for that server's AuditService. A missing or unparseable id gives 400. A service in
     * any state other than Available gives 404. Otherwise the remote profile names come back as
     * name records.
     */
    private List<AuditProfileNameRecord> getRemoteAuditLogProfiles(
        RequestContext request,
        HttpServletResponse response
    ) throws IOException {

        String serverId = request.getParameter("serverId");
        // Each error branch sends the status and still returns a non-null empty list as the
        // handler result.
        if (serverId == null) {
            response.sendError(
                HttpServletResponse.SC_BAD_REQUEST,
                "Missing required parameter 'serverId'"
            );
            return Collections.emptyList();
        }

        // A null result from fromString is treated as malformed input, e.g. text that is not in
        // the encoded form shown in the OpenAPI example "_0:0:controller".
        ServerId server = ServerId.fromString(serverId);
        if (server == null) {
            response.sendError(
                HttpServletResponse.SC_BAD_REQUEST,
                "Invalid serverId: " + serverId
            );
            return Collections.emptyList();
        }

        Service<AuditService> auditService = request.getGatewayContext()
            .getGatewayNetworkManager()
            .getServiceManager()
            .getService(server, AuditService.class);
        // Only ServiceState.Available counts as usable; the remote call below is made only in that
        // state.
        if (auditService.getState() == ServiceState.Available) {
            // Each remote profile name string is wrapped in an AuditProfileNameRecord, so every
            // list item becomes an object with a single name field.
            return auditService.get().getAvailableAuditProfiles().stream()
                .map(AuditProfileNameRecord::new)
                .toList();
        } else {
            response.sendError(
                HttpServletResponse.SC_NOT_FOUND,
                "Requested audit profile not found"
            );
            return Collections.emptyList();
        }
    }

    /**
     * Runs the checks in a fixed order: profile name, profile lookup, time bounds, context scope,
     * and then the record limit. Only after all of them pass does it build a QueryRequest, stream
     * the matching records into a list and map them to AuditRecordResponse items. Failures map to
     * 400, 404, 403 or 500 as shown, each with an empty list.
     */
    private List<AuditRecordResponse> getAuditEvents(
        RequestContext request,
        HttpServletResponse response
    ) throws IOException {
        String name = request.getParameter("name");
        if (name == null) {
            response.sendError(
                HttpServletResponse.SC_BAD_REQUEST,
                "Missing required parameter 'name'"
            );
            return Collections.emptyList();
        }
        AuditProfile profile = null;
        // An exception thrown by getProfile leaves profile null, so it is reported exactly like an
        // unknown name, with 404.
        try {
            profile = request.getGatewayContext().getAuditManager().getProfile(name);
        } catch (Exception e) {
        }
        if (profile == null) {
            response.sendError(
                HttpServletResponse.SC_NOT_FOUND,
                "Cannot find audit profile with name: " + name
            );
            return Collections.emptyList();
        }
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        String contextFilter = request.getParameter("contextFilter");

        Date startDate = null;
        Date endDate = null;
        Integer contextFilterInt = null;

        // Times are epoch milliseconds. "1700000000000" becomes a Date at that instant, while
        // "abc" or "1.5" throw NumberFormatException and give 400. An absent parameter leaves the
        // bound null.
        if (startTime != null) {
            try {
                startDate = new Date(Long.parseLong(startTime));
            } catch (NumberFormatException e) {
                response.sendError(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid startTime: " + startTime
                );
                return Collections.emptyList();
            }
        }
        if (endTime != null) {
            try {
                endDate = new Date(Long.parseLong(endTime));
            } catch (NumberFormatException e) {
                response.sendError(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid endTime: " + endTime
                );
                return Collections.emptyList();
            }
        }

        // The scope string is handed to ApplicationScope.parseScope. Only a NumberFormatException
        // from it is turned into 400; a null parameter leaves the context filter null.
        if (contextFilter != null) {
            try {
                contextFilterInt = ApplicationScope.parseScope(contextFilter);
            } catch (NumberFormatException e) {
                response.sendError(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid contextFilter: " + contextFilter
                );
                return Collections.emptyList();
            }
        }

        // The query build and execution sit inside one try, so a SecurityException anywhere below
        // maps to 403 and any other exception maps to 500.
        try {
            AuditProfile.QueryRequest.Builder qrBuilder = AuditProfile.QueryRequest.builder()
                .setActorFilter(request.getParameter("actorFilter"))
                .setActionFilter(request.getParameter("actionFilter"))
                .setActionTargetFilter(request.getParameter("targetFilter"))
                .setActionValueFilter(request.getParameter("valueFilter"))
                .setStartTime(startDate)
                .setEndTime(endDate)
                .setSystemFilter(request.getParameter("systemFilter"))
                .setContextFilter(contextFilterInt);

            // When the limit is omitted, setLimit is not called and the builder keeps its own
            // default.
            String recordLimit = request.getParameter(PARAM_RECORD_LIMIT);
            if (recordLimit != null) {
                try {
                    // "500" sets a limit of 500. "0" or "-3" parse but fail the positive check.
                    // "abc" or "3000000000", which exceeds int range, throw NumberFormatException.
                    // Both failure paths give 400 and echo the raw text.
                    int limit = Integer.parseInt(recordLimit);
                    if (limit <= 0) {
                        response.sendError(
                            HttpServletResponse.SC_BAD_REQUEST,
                            "Invalid record limit: " + recordLimit
                        );
                        return Collections.emptyList();
                    }
                    qrBuilder.setLimit(limit);
                } catch (NumberFormatException e) {
                    response.sendError(
                        HttpServletResponse.SC_BAD_REQUEST,
                        "Invalid " + PARAM_RECORD_LIMIT + ": " + recordLimit
                    );
                    return Collections.emptyList();
                }
            }

            AuditProfile.QueryRequest queryRequest = qrBuilder.build();
            // handleRecord appends each delivered record to this list, and onAfterRecords ignores
            // the totals it receives. The list is read once query returns.
            List<AuditRecord> records = new ArrayList<>();
            AuditProfile.QueryStreamHandler streamHandler =
                new AuditProfile.QueryStreamHandler() {
                    @Override
                    public void handleRecord(AuditRecord record) {
                        records.add(record);
                    }

                    @Override
                    public void onAfterRecords(int totalRecords, int matchingRecords) {
                    }
                };
            profile.query(queryRequest, streamHandler);

            // Mapping runs inside the try, so an exception raised while converting a record
            // reaches the catch-all and becomes a 500.
            return records.stream()
                .map(AuditRecordResponse::fromAuditRecord)
                .toList();
        } catch (SecurityException e) {
            // The SecurityException message is passed straight through as the 403 error text.
            response.sendError(
                HttpServletResponse.SC_FORBIDDEN,
                e.getMessage()
            );
            return Collections.emptyList();
        } catch (Exception e) {
            // The profile name and the exception are logged, but the client receives only a
            // generic 500 message without details.
            log.errorf("Error querying audit profile %s", name, e);
            response.sendError(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Error querying audit profile"
            );
            return Collections.emptyList();
        }
    }

    /**
     * Flat response shape for one audit record. The timestamp is in epoch milliseconds, and result
     * is the text form of the status code.
     */
    private record AuditRecordResponse(
        String action,
        String actionTarget,
        String actionValue,
        String actor,
        String actorHost,
        int originatingContext,
        String originatingSystem,
        int statusCode,
        long timestamp,
        String result
    ) {
        /**
         * getTimestamp() must be non-null, because getTime() is called on it. The result field is
         * built from the same status code through AuditStatus.toString(), so statusCode and result
         * always describe the same value.
         */
        private static AuditRecordResponse fromAuditRecord(AuditRecord record) {
            return new AuditRecordResponse(
                record.getAction(),
                record.getActionTarget(),
                record.getActionValue(),
                record.getActor(),
                record.getActorHost(),
                record.getOriginatingContext(),
                record.getOriginatingSystem(),
                record.getStatusCode(),
                record.getTimestamp().getTime(),
                new AuditStatus(record.getStatusCode()).toString()
            );
        }
    }

    /**
     * Gives each profile name an object form with a single name field, which the remote-profiles
     * route declares as its search field.
     */
    private record AuditProfileNameRecord(String name) {
    }
}
