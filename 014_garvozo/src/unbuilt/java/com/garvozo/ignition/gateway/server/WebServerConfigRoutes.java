/*
 * Serves the web server config over HTTP at "/web-server". GET turns the manager's current config
 * into JSON, and POST reads a config from the request body and passes it to the manager. Both
 * routes use the same Gson instance with WebServerConfig.GsonAdapter registered. Both require the
 * config section access rule and disable caching.
 */
package com.garvozo.ignition.gateway.server;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;

import java.io.IOException;

public class WebServerConfigRoutes {

    /**
     * Static and shared by every route. Registering the adapter makes the JSON keys those defined
     * in GsonAdapter.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(WebServerConfig.class, new WebServerConfig.GsonAdapter())
        .create();
    private final WebServerManager webServerManager;

    public WebServerConfigRoutes(WebServerManager webServerManager) {
        this.webServerManager = webServerManager;
    }

    private String getConfig() {
        return GSON.toJson(webServerManager.getConfig(), WebServerConfig.class);
    }

    /**
     * If parsing yields null, nothing is applied. The handler returns null because the POST route
     * sends back no body.
     */
    private Void setConfig(RequestContext req) throws IOException {
        WebServerConfig config = GSON.fromJson(req.getRequest().getReader(), WebServerConfig.class);
        if (config != null) {
            webServerManager.setConfig(config);
        }
        return null;
    }

    /**
     * Both routes share one path and differ only by HTTP method.
     */
    public void mount(RouteGroup routes) {
        routes
            .newRoute("/web-server")
            .method(HttpMethod.GET)
            .type("application/json")
            .handler((req, res) -> getConfig())
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .nocache()
            .mount();

        routes
            .newRoute("/web-server")
            .method(HttpMethod.POST)
            .handler((req, res) -> setConfig(req))
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .nocache()
            .mount();
    }
}
