/*
 * Servlet base that owns one route group, lets subclasses register routes on it through newRoute,
 * and hands each request's remaining path to the group for dispatch, with the group key in MDC and
 * a system TPC context set around the call.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.execution.TPC;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.MDC;

/**
 * Base servlet that dispatches incoming requests to the routes mounted on its route group.
 */
public abstract class RouteGroupServlet extends AbstractRouteGroupServlet {
    protected final RouteGroupImpl routeGroup = new RouteGroupImpl() {
        @Override
        public void shutdown() {
            log.info("Shutting down");
        }
    };

    protected RouteGroup.RouteMounter newRoute(String path) {
        return routeGroup.newRoute(path);
    }

    @Override
    protected void serviceInternal(HttpServletRequest request, HttpServletResponse response, String remainingPath) throws IOException {
        // Drops the leading slash of the servlet path, so "/api" gives "api"; an empty servlet
        // path makes substring throw.
        String groupKey = request.getServletPath().substring(1);

        MDC.put("route-group", groupKey);
        TPC.TPCUnset tpc = TPC.setSystem("Web API");
        try {
            log.tracef("Servicing request, remaining path: \"%s\"", remainingPath);
            routeGroup.service(new RequestContext(request, remainingPath), response);
        } finally {
            MDC.remove("route-group");
            tpc.unset();
        }
    }
}
