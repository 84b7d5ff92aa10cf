/*
 * Dispatches requests to named route groups by the first segment of the path left after the
 * servlet prefix. It also builds OpenAPI path items and tag groups from the routes those groups
 * hold. Groups live in a concurrent map keyed by segment: createRouteGroup adds one, and the
 * group's own shutdown removes it.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.gateway.dataroutes.openapi.GroupObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.OperationObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.PathItem;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.MDC;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

public abstract class RouteGroupCollectionServlet extends AbstractRouteGroupServlet {
    /**
     * Keyed by first path segment, e.g. "status"; a concurrent map, so request lookups can run
     * while groups are added or shut down.
     */
    private final Map<String, RouteGroupImpl> routeGroups = new ConcurrentHashMap<>();

    protected Map<String, RouteGroupImpl> getRouteGroups() {
        return Collections.unmodifiableMap(routeGroups);
    }

    public RouteGroupImpl createRouteGroup(String groupKey) {
        if (routeGroups.containsKey(groupKey)) {
            throw new IllegalArgumentException(String.format("Route group \"%s\" already registered.", groupKey));
        }

        RouteGroupImpl routeGroup = new RouteGroupImpl() {
            @Override
            public void shutdown() {
                // The two-argument remove drops the entry only if it still maps to this group, so
                // shutting down an old group never removes a newer one under the same key.
                routeGroups.remove(groupKey, this);
            }
        };

        routeGroups.put(groupKey, routeGroup);
        return routeGroup;
    }

    public List<GroupObject> getOpenApiGroups() {
        Map<String, List<String>> map = routeGroups.entrySet().stream()
            .flatMap(group -> group.getValue().getOpenApiGroups().stream())
            .collect(Collectors.toMap(GroupObject::name, GroupObject::tags, (tags1, tags2) -> {
                HashSet<String> tags = new HashSet<>();
                tags.addAll(tags1);
                tags.addAll(tags2);
                return tags.stream().sorted().toList();
            }));
        return map.entrySet().stream()
            .map(entry -> new GroupObject(entry.getKey(), entry.getValue()))
            .toList();
    }

    public Map<String, PathItem> generateOpenApi(String mountPath) {
        Multimap<String, Route> apiRoutesByPath = routeGroups.entrySet().stream()
            .flatMap(entry -> entry.getValue().getRoutes().stream()
                .filter(Route::isOpenApiRoute)
                .filter(route -> {
                    OperationObject operationObject = route.getOpenApiOperationObject();
                    // Routes marked internal are left out unless the OPEN_API_INTERNAL system
                    // property is enabled.
                    return !operationObject.internal() || SystemProps.OPEN_API_INTERNAL.getValue();
                })
                .map(route -> Pair.of(mountPath + entry.getKey() + route.getOpenApiPath(), route))
            )
            .collect(ArrayListMultimap::create, (map, pair) -> map.put(pair.getLeft(), pair.getRight()), Multimap::putAll);
        Map<String, PathItem> map = new LinkedHashMap<>();
        // Paths are visited in sorted order and stored in a LinkedHashMap, so the result iterates
        // alphabetically.
        apiRoutesByPath.keySet().stream()
            .sorted()
            .forEach(path -> {
                Collection<Route> routes = apiRoutesByPath.get(path);
                for (var route : routes) {
                    OperationObject operation = route.getOpenApiOperationObject();
                    PathItem pathObject = PathItem.forHttpMethod(route.getMethod(), null, null, operation);
                    // Routes that share a path, such as a GET and a POST, combine into one
                    // PathItem.
                    map.merge(path, pathObject, RouteGroupCollectionServlet::merge);
                }
            });
        return map;
    }

    /**
     * Field by field, the first item's value is kept unless it is null, so when two routes share a
     * path and method, the one merged earlier wins.
     */
    private static PathItem merge(PathItem first, PathItem second) {
        return new PathItem(
            defaultIfNull(first.summary(), second.summary()),
            defaultIfNull(first.description(), second.description()),
            defaultIfNull(first.get(), second.get()),
            defaultIfNull(first.put(), second.put()),
            defaultIfNull(first.post(), second.post()),
            defaultIfNull(first.delete(), second.delete()),
            defaultIfNull(first.options(), second.options()),
            defaultIfNull(first.head(), second.head()),
            defaultIfNull(first.patch(), second.patch()),
            defaultIfNull(first.trace(), second.trace())
        );
    }

    @Override
    protected void serviceInternal(HttpServletRequest request, HttpServletResponse response, String remainingPath)
        throws IOException {

        int slash = remainingPath.indexOf('/');
        // slash > 0 requires a non-empty group key. "status/foo" gives key "status" and remaining
        // "/foo", while "status" with no slash, or "/foo", ends in 404.
        if (slash > 0) {
            String groupKey = remainingPath.substring(0, slash);
            RouteGroupImpl group = routeGroups.get(groupKey);

            if (group != null) {
                MDC.put("route-group", groupKey);
                TPC.TPCUnset tpc = TPC.setSystem("Web API");
                try {
                    remainingPath = remainingPath.substring(slash);
                    log.tracef("Servicing request, remaining path: \"%s\"", remainingPath);
                    group.service(new RequestContext(request, remainingPath), response);
                } finally {
                    MDC.remove("route-group");
                    tpc.unset();
                }
                return;
            }
        }

        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
