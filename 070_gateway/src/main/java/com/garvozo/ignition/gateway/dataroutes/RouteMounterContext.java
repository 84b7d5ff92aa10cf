package com.garvozo.ignition.gateway.dataroutes;

/**
 * An interface that describes the context of a {@link RouteGroup.RouteMounter} so {@link AccessControlStrategy}
 * instances can make the correct decisions.
 */
public interface RouteMounterContext {

    /**
     * Gets the HTTP Method for the route that is being configured.
     *
     * @return the method for the route.
     */
    HttpMethod method();

}
