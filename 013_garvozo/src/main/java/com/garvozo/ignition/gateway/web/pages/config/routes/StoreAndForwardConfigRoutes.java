/*
 * Exposes three store-and-forward routes: a GET that lists archived disk caches, and two POSTs
 * that archive a named engine's disk cache or load a named archive. Each POST handler reads a JSON
 * body, calls the gateway's store-and-forward manager cast to StoreAndForwardManagerImpl, and
 * builds its own JSON status reply through createResponse. A failure inside the manager call
 * becomes a 409 reply carrying the exception message. The listing reads the subdirectory names
 * under the .archives folder of the engine root directory.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManagerImpl;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.Arrays;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class StoreAndForwardConfigRoutes {

    /**
     * Shared by the GET route's renderer and by createResponse, so all replies use pretty
     * printing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.StoreAndForwardConfigRoutes");


    public void mount(RouteGroup routes) {

        routes.newRoute("/store-forward/archive-cache")
            .handler(StoreAndForwardConfigRoutes::getArchivedCacheNames)
            .renderer(GSON::toJson)
            .method(HttpMethod.GET)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        // No renderer is set on the POST routes because their handlers return JSON that is already
        // serialized as a String.
        routes.newRoute("/store-forward/archive")
            .handler(this::archiveDiskCache)
            .method(HttpMethod.POST)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();

        routes.newRoute("/store-forward/load")
            .handler(this::loadDiskCache)
            .method(HttpMethod.POST)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();
    }


    private String archiveDiskCache(RequestContext request, HttpServletResponse response) throws Exception {
        StoreAndForwardManagerImpl hmi = (StoreAndForwardManagerImpl) request.getGatewayContext()
            .getStoreAndForwardManager();

        // Parsing and field lookup run outside the try block, so a malformed body or a missing
        // name field throws out of the handler instead of producing the 409 reply.
        JsonObject jsonObject = JsonParser.parseReader(request.getRequest().getReader()).getAsJsonObject();
        String name = jsonObject.get("name").getAsString();
        try {
            LOG.debugf("Archive disk cache request for engine: %s", name);
            // Any exception from the manager is caught below and reported to the client as 409
            // Conflict.
            hmi.archiveDiskCache(name);
            return createResponse(response, HttpServletResponse.SC_OK, null);
        } catch (Exception e) {
            LOG.warnf("Failed to archive disk cache request for engine: %s", name, e);
            // If the exception has no message, createResponse leaves out the message field.
            return createResponse(response, HttpServletResponse.SC_CONFLICT, e.getMessage());
        }
    }

    private String loadDiskCache(RequestContext request, HttpServletResponse response) throws Exception {
        StoreAndForwardManagerImpl hmi = (StoreAndForwardManagerImpl) request.getGatewayContext()
            .getStoreAndForwardManager();

        JsonObject jsonObject = JsonParser.parseReader(request.getRequest().getReader()).getAsJsonObject();
        // As in archiveDiskCache, a missing archive field throws here, before the try block.
        String archive = jsonObject.get("archive").getAsString();

        try {
            LOG.debugf("Load disk cache request for archive: %s", archive);
            hmi.loadDiskCache(archive);
            return createResponse(response, HttpServletResponse.SC_OK, null);
        } catch (Exception e) {
            LOG.warnf("Failed to load disk cache request for archive: %s", archive, e);
            return createResponse(response, HttpServletResponse.SC_CONFLICT, e.getMessage());
        }
    }


    /**
     * Static because it needs only the request's gateway context; the returned array is rendered
     * by GSON.
     */
    private static JsonElement getArchivedCacheNames(@NonNull RequestContext request, HttpServletResponse response) {
        JsonArray ret = new JsonArray();

        // listFiles returns null when the .archives directory does not exist or cannot be read,
        // and the check below then leaves the array empty.
        File[] fileArray = ((StoreAndForwardManagerImpl) request.getGatewayContext()
            .getStoreAndForwardManager()).getEngineRootDirectory().resolve(".archives").toFile().listFiles();
        if (fileArray != null) {

            // Only directories count as archives, sorted without regard to case; for example the
            // folders beta and Alpha come back as Alpha then beta.
            Arrays.stream(fileArray)
                .filter(File::isDirectory)
                .map(File::getName)
                .sorted(String::compareToIgnoreCase)
                .forEach(ret::add);

        }
        return ret;
    }


    /**
     * Sets the HTTP status and builds the body; status is Success only for exactly 200, so a 409
     * with message m gives a body with status Error and message m.
     */
    private static String createResponse(HttpServletResponse res, int sc, @Nullable String message) {

        JsonObject response = new JsonObject();
        response.add("status", new JsonPrimitive(sc == 200 ? "Success" : "Error"));

        // The status code is set on the servlet response itself, while the returned String becomes
        // the body.
        res.setStatus(sc);
        if (message != null) {
            response.add("message", new JsonPrimitive(message));
        }

        return GSON.toJson(response);
    }
}
