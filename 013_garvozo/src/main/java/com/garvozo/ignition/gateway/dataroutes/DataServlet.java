/*
 * Gateway servlet that, on init, creates one route group per top-level path segment (status,
 * config, rpc, gateway, designer, password-reset, and edge on Edge editions) plus api/v1, and
 * mounts each area's routes into it. It then registers itself with the web resource manager.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.token.DesignerAuthTokenRoutes;
import com.garvozo.ignition.gateway.designer.DesignerRoutes;
import com.garvozo.ignition.gateway.routes.GatewayRoutes;
import com.garvozo.ignition.gateway.rpc.RpcRoutes;
import com.garvozo.ignition.gateway.web.pages.config.routes.ConfigRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.StatusRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.api.v1.EdgeRoutes;
import com.garvozo.ignition.gateway.web.routes.api.v1.ApiRoutes;
import com.garvozo.ignition.gateway.web.routes.api.v1.PasswordResetRoutes;

public class DataServlet extends RouteGroupCollectionServlet {
    public static final String KEY = DataServlet.class.getName();

    private final RouteGroupImpl apiRoutes;

    public DataServlet() {
        super();
        // The api group is created in the constructor rather than in init, so getApiV1Routes can
        // reach it before init runs.
        apiRoutes = createRouteGroup("api");
    }

    @Override
    public void init() {
        IgnitionGateway gateway = IgnitionGateway.get();

        // Each key may be created only once; a repeated key makes createRouteGroup throw
        // IllegalArgumentException, which aborts init.
        StatusRoutes.mount(createRouteGroup("status"));
        ConfigRoutes.mount(gateway, createRouteGroup("config"));

        if (PlatformEdition.isEdge()) {
            var edgeRoutes = new EdgeRoutes();
            edgeRoutes.mount(createRouteGroup("edge"));
        }

        var v1Routes = new ApiRoutes(gateway);
        v1Routes.mount(apiRoutes.subGroup("/v1"));

        RpcRoutes.mountRoutes(createRouteGroup("rpc"));

        GatewayRoutes.mount(createRouteGroup("gateway"));

        // Designer and designer auth-token routes share this one group because the same key cannot
        // be registered twice.
        RouteGroup designerRouteGroup = createRouteGroup("designer");
        new DesignerRoutes().mount(designerRouteGroup);
        new DesignerAuthTokenRoutes().mount(designerRouteGroup);

        var resourceRoutes = new PasswordResetRoutes(gateway);
        resourceRoutes.mount(createRouteGroup("password-reset"));

        // Registration comes last, after every group has been mounted.
        gateway.getWebResourceManager().setDataServlet(this);
    }

    public RouteGroup getApiV1Routes() {
        return apiRoutes.subGroup("/v1");
    }
}
