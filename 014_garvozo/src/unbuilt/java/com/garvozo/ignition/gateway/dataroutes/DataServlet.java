/*
 * Serves requests under /data/ by mounting the homepage, status and config route groups on init,
 * using the running gateway context. The config routes also receive the SSL and web server
 * managers taken from that context's web resource manager. The servlet registers itself with that
 * manager once all three groups are mounted.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.ignition.gateway.web.pages.config.routes.ConfigRoutes;
import com.garvozo.ignition.gateway.web.pages.homepage.routes.HomepageRoutes;
import com.garvozo.ignition.gateway.web.pages.status.routes.StatusRoutes;

public class DataServlet extends RouteServlet {

    public static final String KEY = DataServlet.class.getName();

    @Override
    public void init() {
        IgnitionGateway context = IgnitionGateway.get();

        WebResourceManagerImpl webResourceManager = context.getWebResourceManager();
        SslManager sslManager = webResourceManager.getSslManager();
        WebServerManager webServerManager = webResourceManager.getWebServerManager();

        // createRouteGroup rejects a key that is already registered, so a second init on the same
        // instance would throw here.
        new HomepageRoutes(context).mount(createRouteGroup("homepage"));
        new StatusRoutes(context).mount(createRouteGroup("status"));
        new ConfigRoutes(context).mount(createRouteGroup("config"),sslManager,webServerManager);

        webResourceManager.setDataServlet(this);
    }

    @Override
    protected String getPrefix() {
        return "/data/";
    }
}
