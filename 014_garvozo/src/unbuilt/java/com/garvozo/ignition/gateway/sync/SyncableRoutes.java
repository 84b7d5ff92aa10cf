/*
 * Exposes the sync manager's syncables over HTTP as JSON: a list of all of them, a lookup of one
 * by key, and a POST that resets one syncable's last sync id. Each handler gets the sync manager
 * from the request's gateway context. Both read routes serialize through syncableToJson. No route
 * exists until mount has been called on a RouteGroup.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.gan.sync.Syncable;

import javax.servlet.http.HttpServletResponse;

public class SyncableRoutes {
    private static final LoggerEx LOG = SyncManagerImpl.LOG.createSubLogger("Routes");

    /**
     * Holds only static members, so no instances are made.
     */
    private SyncableRoutes() {
    }

    public static void mount(RouteGroup routes) {
        routes.newRoute("/syncables")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(SyncableRoutes::getAllSyncables)
            .nocache()
            .mount();

        routes.newRoute("/syncables/:key")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(SyncableRoutes::getSyncable)
            .nocache()
            .mount();

        // Only this route requires config-section access and sets a concurrency limit; the two
        // read routes are open and uncached.
        routes.newRoute("/syncables/:key/reset")
            .type("application/json")
            .method(HttpMethod.POST)
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .handler(SyncableRoutes::resetSyncable)
            .concurrency(1, 5000)
            .mount();
    }

    /**
     * Returns true once the id is cleared and false for an unknown key.
     */
    private static boolean resetSyncable(RequestContext request, HttpServletResponse response) {
        Syncable syncable = request.getGatewayContext().getSyncManager().getSyncable(request.getParameter("key"));
        // An unknown key logs at debug level and returns false instead of failing.
        if (syncable == null) {
            LOG.debugf("Cannot reset nonexistent syncable '%s'", request.getParameter("key"));
            return false;
        }
        // Resetting to 0 makes the next sync start from the beginning.
        syncable.setLastSyncId(0);
        return true;
    }

    /**
     * The supplier, accumulator and combiner build a single JsonArray in getSyncables order, so
     * three syncables give three objects and none gives [].
     */
    private static JsonElement getAllSyncables(RequestContext request, HttpServletResponse response) {
        return request.getGatewayContext().getSyncManager()
            .getSyncables().stream()
            .map(SyncableRoutes::syncableToJson)
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
    }

    private static JsonElement getSyncable(RequestContext request, HttpServletResponse response) {
        // An unknown key yields an empty JSON object, not an error.
        return syncableToJson(request.getGatewayContext().getSyncManager().getSyncable(request.getParameter("key")));
    }

    private static JsonElement syncableToJson(Syncable syncable) {
        JsonObject obj = new JsonObject();
        // Null produces an empty object, so a missing syncable still serializes.
        if (syncable != null) {
            // "name" carries the key, the same value a client passes as ':key' to the other
            // routes.
            obj.addProperty("name", syncable.getKey());
            obj.addProperty("type", syncable.getSyncType());
            obj.addProperty("syncId", syncable.getLastSyncId());
        }
        return obj;
    }
}
