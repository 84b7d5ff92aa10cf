/*
 * Mounts the database, store-and-forward and tag status route sets onto one route group, in that
 * order.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.storeforward.routes.StoreAndForwardRoutes;

/**
 * Helper class to mount all status routes in the gateway.
 */
public final class StatusRoutes {
    private StatusRoutes() {
        // Throwing here means that even reflective instantiation fails.
        throw new UnsupportedOperationException("This is a utility class");
    }

    public static void mount(RouteGroup routes) {
        new DatabaseRoutes().mount(routes);
        new StoreAndForwardRoutes().mount(routes);
        new TagStatusRoutes().mount(routes);
    }
}
