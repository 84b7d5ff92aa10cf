/*
 * Servlet that, on init, mounts the OIDC provider routes under an "oidc" group and the
 * authentication routes under an "authn" group, each wrapped so every path is prefixed with the
 * provider name.
 */
package com.garvozo.ignition.gateway.auth.route;

import com.garvozo.ignition.gateway.auth.authn.routes.AuthenticationRoutes;
import com.garvozo.ignition.gateway.auth.oidc.provider.routes.OIDCProviderRoutes;
import com.garvozo.ignition.gateway.dataroutes.RouteGroupServlet;

public class IdpRouteGroupServlet extends RouteGroupServlet {

    @Override
    public void init() {
        OIDCProviderRoutes.mountRoutes(new IdpRouteGroup(routeGroup, "oidc"));
        AuthenticationRoutes.mountRoutes(new IdpRouteGroup(routeGroup, "authn"));
    }
}
