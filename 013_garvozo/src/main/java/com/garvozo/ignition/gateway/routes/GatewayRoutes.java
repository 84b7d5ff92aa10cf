/*
 * Mounts two public GET routes on a route group: one returns the gateway's active modules as JSON,
 * and the other returns the full localization package as gzipped JSON.
 */
package com.garvozo.ignition.gateway.routes;

import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.i18n.LocalizationRpc;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

public final class GatewayRoutes {

    /**
     * Always throws, so even reflective instantiation fails.
     */
    private GatewayRoutes() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static void mount(RouteGroup routes) {
        // Open access, so the list is served without an authenticated user.
        routes.newRoute("/modules")
                .method(HttpMethod.GET)
                .handler((req, res) -> req.getGatewayContext().getModuleManager().getActiveModules())
                .renderer(GatewayConstants.GSON::toJson)
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .mount();

        // Uses the localization Gson rather than the gateway one, and gzip because the full
        // package is loaded in one response.
        routes.newRoute("/translations")
                .type("application/json")
                .method(HttpMethod.GET)
                .handler((req, res) -> IgnitionGateway.get().getLocalizationManager().loadFullPackage())
                .renderer(LocalizationRpc.GSON::toJson)
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .gzip(true)
                .mount();
    }
}
