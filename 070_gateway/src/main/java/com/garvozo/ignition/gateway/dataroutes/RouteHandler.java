/*
 * Functional callback that produces a route's result from the request context and the servlet
 * response.
 */
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface RouteHandler {

    Object handle(final RequestContext requestContext, HttpServletResponse response) throws Exception;

}
