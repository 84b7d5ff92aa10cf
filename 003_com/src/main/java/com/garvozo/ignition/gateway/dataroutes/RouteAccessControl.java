package com.garvozo.ignition.gateway.dataroutes;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface RouteAccessControl {

    /**
     * Should be extremely cheap to invoke. Simply determine if access can be had to a route.
     * <p>
     * If this returns true, {@link RouteAccessControl#handleAccessDenied(RequestContext, HttpServletResponse)}
     * will not be called.
     */
    boolean canAccess(RequestContext requestContext);

    /**
     * Handle the case where access is not given. The default implementation is to just send a 403.
     */
    default void handleAccessDenied(RequestContext requestContext, HttpServletResponse response) throws IOException {
        response.sendError(403);
    }


    /**
     * Every given controller must pass; evaluation stops at the first denial, and an empty call
     * permits access.
     */
    static RouteAccessControl requireAll(RouteAccessControl... multiple) {
        return new AccessCombinerAllRequired(multiple);
    }

    /**
     * At least one given controller must pass; evaluation stops at the first grant, and an empty
     * call denies access.
     */
    static RouteAccessControl requireAny(RouteAccessControl... multiple) {
        return new AccessCombinerAnyRequired(multiple);
    }
}
