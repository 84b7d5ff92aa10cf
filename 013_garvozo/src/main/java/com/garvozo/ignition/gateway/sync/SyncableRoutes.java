/*
 * Exposes the sync manager's syncables over three JSON HTTP routes: list all, fetch one by key,
 * and reset one by key. Every handler reaches the sync manager through the request's gateway
 * context. Both GET handlers share syncableToJson. The GET routes are open and uncached, while
 * reset needs write permission.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.gan.sync.Syncable;

import jakarta.servlet.http.HttpServletResponse;

public class SyncableRoutes {

    private static final LoggerEx LOG = SyncManagerImpl.LOG.createSubLogger("Routes");

    /**
     * The class only offers static members, so it is never instantiated.
     */
    private SyncableRoutes() {
    }

    /**
     * The ":key" segment in the paths below is what the handlers read back with
     * getParameter("key").
     */
    public static void mount(RouteGroup routes) {
        routes.newRoute("/syncables")
            .type("application/json")
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(SyncableRoutes::getAllSyncables)
            .nocache()
            .mount();

        routes.newRoute("/syncables/:key")
            .type("application/json")
            .method(HttpMethod.GET)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(SyncableRoutes::getSyncable)
            .nocache()
            .mount();

        // Unlike the open GET routes, this POST route requires WRITE permission.
        routes.newRoute("/syncables/:key/reset")
            .type("application/json")
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .handler(SyncableRoutes::resetSyncable)
            .concurrency(1, 5000)
            .mount();
    }

    /**
     * Returns false when the key matches no syncable, and true once reset() has been called.
     */
    private static boolean resetSyncable(RequestContext request, HttpServletResponse response) {
        Syncable s = request.getGatewayContext().getSyncManager().getSyncable(request.getParameter("key"));
        if (s == null) {
            LOG.debugf("Cannot reset nonexistent syncable '%s'", request.getParameter("key"));
            return false;
        }

        s.reset();
        return true;
    }

    private static JsonElement getAllSyncables(RequestContext req, HttpServletResponse resp) {
        // The three-argument collect builds a single JsonArray, so an empty syncable collection
        // yields an empty array.
        return req.getGatewayContext().getSyncManager().getSyncables().stream()
                .map(SyncableRoutes::syncableToJson)
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    private static JsonElement getSyncable(RequestContext req, HttpServletResponse resp) {
        // An unknown key passes null to syncableToJson, so the response is an empty object rather
        // than an error.
        return syncableToJson(req.getGatewayContext().getSyncManager().getSyncable(req.getParameter("key")));
    }

    private static JsonElement syncableToJson(Syncable s) {
        JsonObject obj = new JsonObject();
        // With null input the object keeps no properties.
        if (s != null) {
            obj.addProperty("name", s.getKey());
            obj.addProperty("type", s.getSyncType());
            obj.addProperty("syncId", s.getLastSyncId());
        }
        return obj;
    }

}
