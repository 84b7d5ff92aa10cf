package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;

/**
 * A servlet which can encompass multiple route groups.
 */
public abstract class RouteServlet extends HttpServlet {

    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass());

    /**
     * Concurrent map so lookups during requests are safe while groups are created or shut down.
     */
    private final Map<String, RouteGroupImpl> routeGroups = new ConcurrentHashMap<>();

    /**
     * Create a new route group.
     *
     * @param groupKey identifies the route group; matched against the first path segment after the prefix
     * @return a route group which can be used to mount routes
     */
    public RouteGroupImpl createRouteGroup(final String groupKey) {
        // Group keys are unique; registering the same key twice is rejected.
        if (routeGroups.containsKey(groupKey)) {
            throw new IllegalArgumentException(String.format("Route group \"%s\" already registered.", groupKey));
        }

        RouteGroupImpl routeGroup = new RouteGroupImpl() {
            @Override
            public void shutdown() {
                // Two-argument remove deletes the entry only if it still maps to this group.
                routeGroups.remove(groupKey, this);
            }
        };

        routeGroups.put(groupKey, routeGroup);
        return routeGroup;
    }

    /**
     * The prefix for routes contributed to this servlet. Request paths should
     * follow the structure of {prefix}{group-key}/{route-path}
     *
     * @return the prefix which must be stripped from the beginning of the request path
     */
    protected abstract String getPrefix();


    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Any gateway state other than RUNNING returns 503 before routing.
        if (IgnitionGateway.get().getState() != ContextState.RUNNING) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        String path = request.getRequestURI();

        String prefix = getPrefix();
        // With prefix "/data/", "/data/status/x" becomes "status/x", whose group key is "status".
        if (path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }

        int slash = path.indexOf('/');
        // Requires a non-empty key followed by a slash; "status" alone or "/x" falls through to
        // 404.
        if (slash > 0) {
            String groupKey = path.substring(0, slash);
            RouteGroupImpl group = routeGroups.get(groupKey);
            if (group != null) {
                MDC.put("route-group", groupKey);
                TPC.TPCUnset tpc = TPC.setSystem("Web API");
                try {
                    // The remaining path keeps its leading slash, so routes see "/x".
                    String remainingPath = path.substring(slash);
                    log.tracef("Servicing request, remaining path: \"%s\"",
                            remainingPath);
                    group.service(new RequestContext(request, remainingPath), response);
                } finally {
                    MDC.remove("route-group");
                    // Logging context and thread context are always restored, even when the group
                    // throws.
                    tpc.unset();
                }
                return;
            }
        }

        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
