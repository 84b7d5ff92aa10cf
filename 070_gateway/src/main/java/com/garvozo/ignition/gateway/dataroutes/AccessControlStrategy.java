package com.garvozo.ignition.gateway.dataroutes;

import java.util.List;
import java.util.Optional;

/**
 * Decides whether a request may use a route. A route mounted with several strategies is granted
 * when any one of them grants it.
 *
 * @see RouteGroup.RouteMounter#accessControl(AccessControlStrategy)
 */
public interface AccessControlStrategy {

    /**
     * A strategy that grants every request, for routes that handle their own access control or are
     * public.
     */
    AccessControlStrategy OPEN_ROUTE = request -> RouteAccess.GRANTED;

    /**
     * @return whether the request may use the route
     */
    RouteAccess canAccess(RequestContext request);

    /**
     * The value of the WWW-Authenticate header sent with an {@link RouteAccess#UNAUTHORIZED} answer,
     * telling the client how to authenticate. None by default.
     */
    default Optional<String> getWwwAuthenticateHeader(RequestContext request) {
        return Optional.empty();
    }

    /**
     * Checks, when a route is mounted, that this strategy suits it, for example its HTTP method.
     * Accepts every route by default.
     *
     * @throws RouteMounterValidationException if the route must not be mounted with this strategy
     */
    default void validate(RouteMounterContext routeMounterContext) throws RouteMounterValidationException {
    }

    /**
     * A strategy that grants a request when any of the given strategies grants it. Otherwise the
     * request is forbidden if any of them forbids it, and unauthorized if none does; the
     * WWW-Authenticate header is the first one the strategies give.
     */
    static AccessControlStrategy or(List<AccessControlStrategy> strategies) {
        // Copied, so later changes to the caller's list do not change the combined strategy.
        // List.copyOf also rejects null entries up front.
        List<AccessControlStrategy> copy = List.copyOf(strategies);
        return new AccessControlStrategy() {
            @Override
            public RouteAccess canAccess(RequestContext request) {
                boolean forbidden = false;
                for (AccessControlStrategy strategy : copy) {
                    RouteAccess access = strategy.canAccess(request);
                    if (access == RouteAccess.GRANTED) {
                        // Returns at the first grant, so later strategies are not asked.
                        return RouteAccess.GRANTED;
                    }
                    // FORBIDDEN from any one strategy outranks UNAUTHORIZED from the others: some
                    // credentials were recognised and refused.
                    forbidden |= access == RouteAccess.FORBIDDEN;
                }
                // An empty list grants nothing and gives UNAUTHORIZED.
                return forbidden ? RouteAccess.FORBIDDEN : RouteAccess.UNAUTHORIZED;
            }

            @Override
            public Optional<String> getWwwAuthenticateHeader(RequestContext request) {
                // Strategies are asked in list order, and only the first header present is used.
                return copy.stream()
                    .map(strategy -> strategy.getWwwAuthenticateHeader(request))
                    .flatMap(Optional::stream)
                    .findFirst();
            }
        };
    }
}
