/*
 * Exposes the web server configuration as JSON on two routes at /web-server. GET serializes the
 * current config from WebServerManager, and POST parses a JSON body and hands it to the manager.
 * Both routes use one shared Gson instance set up with WebServerConfig's own adapter.
 */
package com.garvozo.ignition.gateway.server;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.io.IOException;
import java.util.Objects;

public class WebServerConfigRoutes {

    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(WebServerConfig.class, new WebServerConfig.GsonAdapter())
        .create();

    private final WebServerManager webServerManager;

    public WebServerConfigRoutes(WebServerManager webServerManager) {
        this.webServerManager = Objects.requireNonNull(webServerManager, "webServerManager cannot be null");
    }

    private String getConfig() {
        return GSON.toJson(webServerManager.getConfig(), WebServerConfig.class);
    }

    private Void setConfig(RequestContext req) throws IOException {
        WebServerConfig config = GSON.fromJson(req.getRequest().getReader(), WebServerConfig.class);
        // A null parse result, which an empty body can produce, leaves the current config
        // unchanged, and the request still completes with no response body.
        if (config != null)
            webServerManager.setConfig(config);
        return null;
    }

    public void mount(RouteGroup routes) {
        routes.newRoute("/web-server")
            .method(HttpMethod.GET)
            .type("application/json")
            .handler((req, res) -> getConfig())
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        // The POST route accepts only JSON bodies and needs WRITE permission, while the GET route
        // needs only READ.
        routes.newRoute("/web-server")
            .method(HttpMethod.POST)
            .acceptedTypes(new String[]{"application/json"})
            .handler((req, res) -> setConfig(req))
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();
    }
}
