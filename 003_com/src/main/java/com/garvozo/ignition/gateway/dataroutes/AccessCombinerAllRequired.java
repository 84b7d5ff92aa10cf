package com.garvozo.ignition.gateway.dataroutes;

/**
 * When registering data routes, declares that ALL child {@link RouteAccessControl} controllers must pass for
 * access to the route to be permitted.
 */
public class AccessCombinerAllRequired implements RouteAccessControl {

    RouteAccessControl[] controllers;

    public AccessCombinerAllRequired(RouteAccessControl... multiple) {
        this.controllers = multiple;
    }

    @Override
    public boolean canAccess(RequestContext requestContext) {
        // Stops at the first controller that denies, so later ones are not evaluated; with no
        // controllers at all, access is granted.
        for (RouteAccessControl rac : controllers) {
            if (!rac.canAccess(requestContext)) {
                return false;
            }
        }
        return true;
    }
}
