/*
 * Mounts identity-provider routes by decorating another route group, placing each path under a
 * prefix made of an IdP-name path parameter followed by the group name. The returned mounter
 * forwards every setting to the wrapped mounter and returns itself for chaining. It also adds a
 * handler overload that resolves the IdP named in the path, wraps the request in an
 * IdpRequestContext, and runs the handler with that provider's name in the logging MDC. Item-list
 * handlers and OpenAPI groups are refused with UnsupportedOperationException.
 */
package com.garvozo.ignition.gateway.auth.route;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderManager;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.ItemListRouteHandler;
import com.garvozo.ignition.gateway.dataroutes.OpenApiOperationBuilder;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.ResponseRenderer;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.dataroutes.openapi.GroupObject;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class IdpRouteGroup implements RouteGroup {

    /**
     * One constant serves as the route's path parameter name, the key read back in the handler
     * adapter and the MDC key, so changing it changes all three together.
     */
    private static final String IDP_NAME = "idp-name";

    private final RouteGroup routeGroup;
    private final String groupName;

    IdpRouteGroup(RouteGroup routeGroup, String groupName) {
        this.routeGroup = Objects.requireNonNull(routeGroup, "routeGroup cannot be null");
        this.groupName = Objects.requireNonNull(groupName, "groupName cannot be null");
    }

    @Override
    public IdpRouteMounter newRoute(String path) {
        // With groupName oidc and path /callback, the route becomes /:idp-name/oidc/callback. The
        // path is appended as given, so it needs its own leading slash: callback alone would give
        // /:idp-name/oidccallback.
        RouteMounter routeMounter = routeGroup.newRoute(String.format("/:%s/%s%s", IDP_NAME, groupName, path));
        return new IdpRouteMounter(routeMounter);
    }

    /**
     * Always throws, so OpenAPI groups cannot be attached through this wrapper.
     */
    public RouteGroup addOpenApiGroup(GroupObject group) {
        throw new UnsupportedOperationException("OpenAPI is not supported for IdpRouteGroup");
    }

    /**
     * Each setting is forwarded to the wrapped mounter, and the method returns this rather than
     * the wrapped mounter, so chained calls keep this type and can still reach
     * handler(IdpRouteHandler).
     */
    public static class IdpRouteMounter implements RouteMounter {

        private final RouteMounter routeMounter;

        /**
         * Private, so instances come only from IdpRouteGroup.newRoute.
         */
        private IdpRouteMounter(RouteMounter routeMounter) {
            this.routeMounter = routeMounter;
        }

        @Override
        public IdpRouteMounter method(HttpMethod method) {
            routeMounter.method(method);
            return this;
        }

        @Override
        public IdpRouteMounter type(String contentType) {
            routeMounter.type(contentType);
            return this;
        }

        @Override
        public IdpRouteMounter acceptedTypes(String... types) {
            routeMounter.acceptedTypes(types);
            return this;
        }

        @Override
        public IdpRouteMounter handler(RouteHandler handler) {
            routeMounter.handler(handler);
            return this;
        }

        @Override
        public IdpRouteMounter openApi(Consumer<OpenApiOperationBuilder> openApiConfigurationDelegate) {
            routeMounter.openApi(openApiConfigurationDelegate);
            return this;
        }

        /**
         * Adapts an IdpRouteHandler into a plain RouteHandler; the two-argument lambda resolves to
         * the RouteHandler overload above, which forwards it to the wrapped mounter.
         */
        public IdpRouteMounter handler(IdpRouteHandler handler) {
            return handler((req, res) -> {
                // The name is read from the route's path parameter. A blank value answers 400, and
                // a name with no configured provider answers 404; both return null without calling
                // the handler.
                String idpName = req.getParameter(IDP_NAME);
                if (StringUtils.isBlank(idpName)) {
                    res.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return null;
                }

                IgnitionGateway ignitionGateway = IgnitionGateway.get();
                OIDCProviderManager oidcProviderManager = ignitionGateway.getOidcProviderManager();
                Optional<OIDCProvider> optOidcProvider = oidcProviderManager.get(idpName);
                if (optOidcProvider.isEmpty()) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return null;
                }

                OIDCProvider oidcProvider = optOidcProvider.get();

                IdpRequestContext idpRequestContext = new IdpRequestContext(
                    req,
                    res,
                    oidcProvider
                );

                try {
                    // The MDC entry holds the provider's own name, not the raw path value. It is
                    // removed in finally, so a pooled thread does not carry it into the next
                    // request even when the handler throws.
                    MDC.put(IDP_NAME, oidcProvider.getName());
                    return handler.handle(idpRequestContext);
                } finally {
                    MDC.remove(IDP_NAME);
                }
            });
        }

        @Override
        public <T> ListRouteMounter<T> itemListHandler(ItemListRouteHandler<T> handler) {
            // Always throws; IdP routes support only single handlers through the two handler
            // overloads.
            throw new UnsupportedOperationException();
        }

        @Override
        public IdpRouteMounter renderer(ResponseRenderer renderer) {
            routeMounter.renderer(renderer);
            return this;
        }

        @Override
        public IdpRouteMounter accessControl(AccessControlStrategy accessControl) {
            routeMounter.accessControl(accessControl);
            return this;
        }

        @Override
        public IdpRouteMounter requirePermission(PermissionType permissionType) {
            routeMounter.requirePermission(permissionType);
            return this;
        }

        @Override
        public IdpRouteMounter concurrency(int concurrencyLimit, int waitTime) {
            routeMounter.concurrency(concurrencyLimit, waitTime);
            return this;
        }

        @Override
        public IdpRouteMounter cache(long time, TimeUnit timeUnit) {
            routeMounter.cache(time, timeUnit);
            return this;
        }

        @Override
        public IdpRouteMounter cache(long time, TimeUnit timeUnit, CacheKeyGen keyGen) {
            routeMounter.cache(time, timeUnit, keyGen);
            return this;
        }

        @Override
        public IdpRouteMounter nocache() {
            routeMounter.nocache();
            return this;
        }

        @Override
        public IdpRouteMounter gzip() {
            routeMounter.gzip();
            return this;
        }

        @Override
        public IdpRouteMounter gzip(boolean withContentLength) {
            routeMounter.gzip(withContentLength);
            return this;
        }

        /**
         * Ends the chain; the wrapped mounter does the mounting with every setting forwarded to it
         * earlier.
         */
        @Override
        public void mount() {
            routeMounter.mount();
        }
    }


}
