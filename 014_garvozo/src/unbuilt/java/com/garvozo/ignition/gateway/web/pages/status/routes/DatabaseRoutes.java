/*
 * Publishes gateway database connection status as JSON routes: a list of every datasource, one
 * connection's details, and cancelling a running statement. One Gson instance, built in the
 * constructor with custom serializers, turns datasources, active queries, exceptions and metrics
 * into the JSON shapes the status pages read. The list route hands its returned list to that Gson
 * as its renderer. The details route builds and serializes its JSON itself, and the cancel route
 * writes only an empty body. Each handler looks up datasources through the gateway context of the
 * current request.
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
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.status.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.NamedValueSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

public class DatabaseRoutes {

    /**
     * Shared by the list route's renderer, the details handler and the nested serializers (through
     * their serialization context), so every route emits the same JSON shapes.
     */
    Gson gson;

    DatabaseRoutes() {
        // Type hierarchy adapters also match subclasses, so any Datasource, ActiveQuery,
        // Throwable, Timer or Snapshot implementation uses these serializers. NamedValue is
        // registered for its exact type only.
        gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Datasource.class, new DatasourceSerializer())
            .registerTypeHierarchyAdapter(ActiveQuery.class, new DatasourceActiveQuerySerializer())
            .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .registerTypeAdapter(NamedValue.class, new NamedValueSerializer())
            .create();
    }

    @SuppressWarnings("Convert2MethodRef")
    public void mount(RouteGroup routes) {

        // Both read-only routes accept a user with either status or config access.
        routes.newRoute("/databases")
            .handler(this::getDatabases)
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION))
            .mount();

        // No renderer here, because getDatabaseDetails returns text that is already serialized
        // JSON.
        routes.newRoute("/database/:name")
            .handler((req, res) -> getDatabaseDetails(req, res, req.getParameter("name")))
            .type("application/json")
            .restrict(RouteAccessControl.requireAny(WicketAccessControl.STATUS_SECTION, WicketAccessControl.CONFIG_SECTION))
            .mount();

        // Cancelling needs config access alone, and cancelQuery checks it again itself.
        routes.newRoute("/database/:name/query/:id")
            .handler(this::cancelQuery)
            .method(HttpMethod.DELETE)
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .mount();
    }

    /**
     * Sends no-cache so repeated status polls always fetch live values; the renderer serializes
     * each entry with DatasourceSerializer.
     */
    private List<Datasource> getDatabases(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        response.addHeader("Cache-Control", "no-cache");
        return context.getDatasourceManager().getDatasources();
    }

    /**
     * Returns one JSON document with the connection summary plus the full throughput metric,
     * running statements and expensive queries, or null after a 404 for an unknown name.
     */
    private String getDatabaseDetails(RequestContext request, HttpServletResponse response, String name) throws IOException {
        GatewayContext context = request.getGatewayContext();
        response.addHeader("Cache-Control", "no-cache");

        Datasource datasource = context.getDatasourceManager().getDatasource(name);

        if (datasource == null) {
            // The response is already committed by sendError, so returning null adds no body.
            response.sendError(404, String.format("Database connection \"%s\" not found", name));
            return null;
        }

        JsonObject returnValue = new JsonObject();
        returnValue.add("connection", gson.toJsonTree(datasource));
        returnValue.add("throughput", gson.toJsonTree(datasource.getMetrics().getThroughput()));
        returnValue.add("activeQueries", gson.toJsonTree(datasource.getActiveQueries()));
        returnValue.add("expensiveQueries", gson.toJsonTree(datasource.getMetrics().getExpensiveQueries()));
        return gson.toJson(returnValue);
    }

    /**
     * Cancels one running statement, which is chosen by the name and id path parameters. It
     * returns an empty string on success, or null after a 404 or an access denial.
     */
    private String cancelQuery(RequestContext request, HttpServletResponse response) throws IOException {
        if (WicketAccessControl.CONFIG_SECTION.canAccess(request)) {
            GatewayContext context = request.getGatewayContext();

            String databaseName = request.getParameter("name");

            Datasource datasource = context.getDatasourceManager().getDatasource(databaseName);

            if (datasource == null) {
                response.sendError(404, String.format("Database connection \"%s\" not found", databaseName));
                return null;
            }

            String idString = request.getParameter("id");

            // An id that is not in UUID form makes UUID.fromString throw IllegalArgumentException,
            // which leaves the handler uncaught.
            UUID statementId = UUID.fromString(idString);

            datasource.cancelStatement(statementId);
        } else {
            WicketAccessControl.CONFIG_SECTION.handleAccessDenied(request, response);
            return null;
        }

        return "";
    }

    /**
     * Flattens a datasource into a summary object: name, description, driver name, status text,
     * active and max connection counts, and the one-minute throughput rate.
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

            // Only the scalar one-minute rate goes here; the details route adds the whole
            // throughput metric under its own key.
            element.addProperty("throughput", datasource.getMetrics().getThroughput().getOneMinuteRate());

            //noinspection EnumEquality
            if (DatasourceStatus.FAULTED.equals(status)) {
                // The problem is added only for a faulted connection. It goes through the context,
                // so the registered Throwable adapter formats it.
                element.add("exception", context.serialize(datasource.getProblem()));
            }

            return element;
        }

    }

    /**
     * Each active query becomes its statement id as text, which is the id the cancel route parses
     * back, plus start time, SQL text and statement type.
     */
    private static class DatasourceActiveQuerySerializer implements JsonSerializer<ActiveQuery> {

        @Override
        public JsonElement serialize(ActiveQuery query, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();

            ret.addProperty("id", query.getStatementId().toString());
            ret.addProperty("startTime", query.getStartTime());
            ret.addProperty("query", query.getQuery());
            ret.addProperty("type", query.getStatementType().toString());

            return ret;
        }

    }
}
