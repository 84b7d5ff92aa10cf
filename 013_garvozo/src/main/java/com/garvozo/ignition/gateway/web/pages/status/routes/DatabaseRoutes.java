/*
 * Serves JSON status endpoints for database connections: a list of all connections, the detail of
 * one connection, and the cancelling of a running statement. The handlers fetch data from the
 * gateway's datasource manager and turn it into JSON through the shared Gson instance, whose
 * adapters decide the shape of each datasource and active query. The list route leaves
 * serialization to the route's renderer, while the detail route builds and serializes its JSON
 * itself. The detail and cancel handlers look the connection up by the name taken from the URL and
 * reply 404 when it is absent.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.datasource.ActiveQuery;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.ignition.gateway.web.serializers.NamedValueSerializer;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class DatabaseRoutes {

    /**
     * Type hierarchy adapters also apply to subclasses and implementations of the registered type,
     * so any Datasource, ActiveQuery, Throwable, Timer or Snapshot subtype uses these serializers,
     * while NamedValue matches only that exact class. Adapters are also used for nested values, so
     * a faulted datasource's problem goes through the exception serializer.
     */
    Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(Datasource.class, new DatasourceSerializer())
        .registerTypeHierarchyAdapter(ActiveQuery.class, new DatasourceActiveQuerySerializer())
        .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
        .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .registerTypeAdapter(NamedValue.class, new NamedValueSerializer())
        .create();


    /**
     * Package-private: only code in this package, such as the status mounting helper, can create
     * it.
     */
    DatabaseRoutes() {

    }

    public void mount(RouteGroup routes) {
        // The handler returns the raw list and the renderer serializes it with the shared Gson, so
        // each element is written by DatasourceSerializer.
        routes.newRoute("/databases")
            .handler(this::getDatabases)
            .renderer(gson::toJson)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .mount();

        // No renderer is set because getDatabaseDetails already returns a JSON string.
        routes.newRoute("/database/:name")
            .handler((req, res) -> getDatabaseDetails(req, res, req.getParameter("name")))
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .mount();

        // Only DELETE reaches this route, and it needs WRITE rather than READ permission; the
        // handler reads both path parameters itself.
        routes.newRoute("/database/:name/query/:id")
            .handler(this::cancelQuery)
            .method(HttpMethod.DELETE)
            .requirePermission(PermissionType.WRITE)
            .mount();
    }

    private List<Datasource> getDatabases(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();

        // no-cache makes clients revalidate, so a polling status page sees the current connections
        // rather than a cached list.
        response.addHeader("Cache-Control", "no-cache");

        return context.getDatasourceManager().getDatasources();
    }

    private String getDatabaseDetails(RequestContext request, HttpServletResponse response, String name) throws IOException {
        GatewayContext context = request.getGatewayContext();

        response.addHeader("Cache-Control", "no-cache");

        Datasource datasource = context.getDatasourceManager().getDatasource(name);

        // For a missing name the handler sends the error and returns null without building any
        // JSON; for example, name "plant" yields 404 with the message Database connection "plant"
        // not found.
        if (datasource == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("Database connection \"%s\" not found", name));
            return null;
        }

        // The detail object has four keys: connection uses DatasourceSerializer, throughput is the
        // datasource's throughput metric, activeQueries holds each running statement, and
        // expensiveQueries comes from the datasource metrics.
        var returnValue = new JsonObject();
        returnValue.add("connection", gson.toJsonTree(datasource));

        returnValue.add("throughput", gson.toJsonTree(datasource.getMetrics().getThroughput()));
        returnValue.add("activeQueries", gson.toJsonTree(datasource.getActiveQueries()));

        returnValue.add("expensiveQueries", gson.toJsonTree(datasource.getMetrics().getExpensiveQueries()));

        return gson.toJson(returnValue);
    }

    private String cancelQuery(RequestContext request, HttpServletResponse response) throws IOException {
        // The route already requires WRITE; this repeats the check by asking each WRITE strategy
        // and proceeding if any one returns GRANTED, otherwise replying 403.
        boolean writeAccess = PermissionType.getStrategies(PermissionType.WRITE)
            .stream()
            .anyMatch(strategy -> strategy.canAccess(request) == RouteAccess.GRANTED);

        if (writeAccess) {
            GatewayContext context = request.getGatewayContext();

            String databaseName = request.getParameter("name");
            Datasource datasource = context.getDatasourceManager().getDatasource(databaseName);

            if (datasource == null) {
                response.sendError(
                    HttpServletResponse.SC_NOT_FOUND,
                    String.format("Database connection \"%s\" not found", databaseName)
                );
                return null;
            }

            String idString = request.getParameter("id");
            // UUID.fromString throws IllegalArgumentException for an id that is not a UUID, so no
            // cancel is attempted for such input.
            UUID statementId = UUID.fromString(idString);
            datasource.cancelStatement(statementId);

            return "";
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied");
            return null;
        }
    }

    /**
     * Flattens a datasource into the summary used by both routes; throughput is reduced to the
     * metric's one-minute rate, which is per second, so a steady 120 statements per minute shows
     * about 2.0.
     */
    private static class DatasourceSerializer implements JsonSerializer<Datasource> {

        @Override
        public JsonElement serialize(Datasource datasource, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject element = new JsonObject();
            element.addProperty("name", datasource.getName());
            element.addProperty("description", datasource.getDescription());
            element.addProperty("driver", datasource.getDriver().getName());
            DatasourceStatus status = datasource.getStatus();
            element.addProperty("status", status.toString());

            JsonObject connections = new JsonObject();
            connections.addProperty("active", datasource.getActiveConnections());
            connections.addProperty("max", datasource.getMaxConnections());
            element.add("connections", connections);

            element.addProperty("throughput", datasource.getMetrics().getThroughput().getOneMinuteRate());

            // The problem is added only when the status is FAULTED, and context.serialize hands it
            // to the registered Throwable adapter.
            if (DatasourceStatus.FAULTED.equals(status)) {
                element.add("exception", context.serialize(datasource.getProblem()));
            }

            return element;
        }

    }

    private static class DatasourceActiveQuerySerializer implements JsonSerializer<ActiveQuery> {

        @Override
        public JsonElement serialize(ActiveQuery query, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();

            // The statement id is written as its UUID string, which is the form that the DELETE
            // route parses back with UUID.fromString.
            ret.addProperty("id", query.getStatementId().toString());
            ret.addProperty("startTime", query.getStartTime());
            ret.addProperty("query", query.getQuery());
            ret.addProperty("type", query.getStatementType().toString());

            return ret;
        }

    }
}
