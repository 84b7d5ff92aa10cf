package com.garvozo.ignition.gateway.dataroutes;

/**
 * When registering data routes, declares that ANY of the single child {@link RouteAccessControl} controllers need
 * to pass for access to the route to be permitted.
 */
public class AccessCombinerAnyRequired implements RouteAccessControl {

    RouteAccessControl[] controllers;

    public AccessCombinerAnyRequired(RouteAccessControl... multiple) {
        this.controllers = multiple;
    }

    @Override
    public boolean canAccess(RequestContext requestContext) {
        // Stops at the first controller that grants access; with no controllers at all, access is
        // always denied.
        for (RouteAccessControl rac : controllers) {
            if (rac.canAccess(requestContext)) {
                return true;
            }
        }
        return false;
    }
}
