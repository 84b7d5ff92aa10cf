/*
 * Mounts the metrics routes onto proxy route objects that capture each handler under its path. It
 * then calls the single-metric handler with a request whose servlet context yields a gateway
 * holding a registry with one histogram. The test checks that the JSON reply gives the metric's
 * type as histogram.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricsRoutesTest {

    @Test
    void aHistogramIsServedAsATypedMetric() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        registry.histogram("requests.size").update(5);
        GatewayContext gateway = stub(GatewayContext.class, Map.of("getMetricRegistry", registry));
        ServletContext servlet = stub(ServletContext.class, Map.of("getAttribute", gateway));
        HttpServletRequest request = stub(HttpServletRequest.class, Map.of("getServletContext", servlet, "getMethod", "GET"));

        Map<String, RouteHandler> handlers = new HashMap<>();
        // One-element array so that the lambdas can share the path most recently passed to the
        // group proxy and use it when handler is called.
        String[] path = new String[1];
        RouteGroup.RouteMounter mounter = (RouteGroup.RouteMounter) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{RouteGroup.RouteMounter.class}, (proxy, method, args) -> {
                if (method.getName().equals("handler")) {
                    handlers.put(path[0], (RouteHandler) args[0]);
                }
                // Returning the proxy for builder-style methods lets chained calls continue; other
                // methods get null.
                return method.getReturnType() == RouteGroup.RouteMounter.class ? proxy : null;
            });
        new MetricsRoutes().mount((RouteGroup) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{RouteGroup.class}, (proxy, method, args) -> {
                // Every call on the group is treated as taking the route path as its first
                // argument, and every call returns the same mounter.
                path[0] = (String) args[0];
                return mounter;
            }));

        RequestContext context = new RequestContext(request, "/metrics/metric/requests.size");
        // The id parameter is set by hand, since no router here parses :id out of the path.
        context.putParameter("id", "requests.size");
        JsonObject result = (JsonObject) handlers.get("/metrics/metric/:id").handle(context, null);

        assertEquals("histogram", result.getAsJsonObject("metric").get("type").getAsString());
    }

    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
            (proxy, method, args) -> answers.get(method.getName())));
    }
}
