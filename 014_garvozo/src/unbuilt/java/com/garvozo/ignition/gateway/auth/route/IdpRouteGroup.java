/*
 * Decorates a RouteGroup so every route is mounted under a provider-name path parameter followed
 * by a fixed group name. Its mounter forwards each builder call to the wrapped mounter and returns
 * itself for chaining. It also adds a handler overload that resolves the named OIDC provider per
 * request, rejects a blank or unknown name, and passes an IdpRequestContext to the provider-scoped
 * handler. The provider name stays in the logging MDC while that handler runs.
 */
package com.garvozo.ignition.gateway.auth.route;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProvider;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.ResponseRenderer;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class IdpRouteGroup implements RouteGroup {

    /**
     * Serves as both the path parameter name and the MDC key.
     */
    private static final String IDP_NAME = "idp-name";

    private final RouteGroup routeGroup;
    private final String groupName;

    IdpRouteGroup(RouteGroup routeGroup, String groupName) {
        this.routeGroup = routeGroup;
        this.groupName = groupName;
    }

    @Override
    public IdpRouteMounter newRoute(String path) {
        // Example: group "oidc" and path "/token" register "/:idp-name/oidc/token"; no slash is
        // inserted, so path must supply its own leading slash.
        RouteMounter routeMounter = routeGroup.newRoute(String.format(
            "/:%s/%s%s",
            IDP_NAME,
            groupName,
            path
        ));
        return new IdpRouteMounter(routeMounter);
    }

    /**
     * Each override returns IdpRouteMounter rather than RouteMounter, so a chain can still reach
     * the IdpRouteHandler overload.
     */
    public static class IdpRouteMounter implements RouteMounter {

        private final RouteMounter routeMounter;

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
        public IdpRouteMounter handler(RouteHandler handler) {
            routeMounter.handler(handler);
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public IdpRouteMounter handler(IdpRouteHandler handler) {
            return handler((RouteHandler) (req, res) -> {
                String idpName = req.getParameter(IDP_NAME);
                // A blank name sends 400 and an unknown provider sends 404; in both cases null is
                // returned without calling the handler.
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
                IdpRequestContext idpRequestContext = new IdpRequestContext(req, res, oidcProvider);
                // The finally removes the MDC key even when the handler throws, so a reused thread
                // does not log a stale provider name.
                try {
                    MDC.put(IDP_NAME, oidcProvider.getName());
                    return handler.handle(idpRequestContext);
                } finally {
                    MDC.remove(IDP_NAME);
                }
            });
        }

        @Override
        public IdpRouteMounter renderer(ResponseRenderer renderer) {
            routeMounter.renderer(renderer);
            return this;
        }

        @Override
        public IdpRouteMounter restrict(RouteAccessControl accessControl) {
            routeMounter.restrict(accessControl);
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
         * Registers the configured route through the inner mounter.
         */
        @Override
        public void mount() {
            routeMounter.mount();
        }
    }
}
