/*
 * Mounts every configuration route group of the gateway onto one RouteGroup through a single
 * static entry point. It reads the SSL and web-server managers from the gateway's web resource
 * manager and hands them to the route classes that need them. The other route classes are created
 * with no arguments or with the gateway, or mounted through static methods.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderConfigRoutes;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientConfigRoutes;
import com.garvozo.ignition.gateway.authentication.UserSourceConfigRoutes;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.mail.smtp.OAuth2SmtpEmailProfileConfigRoutes;
import com.garvozo.ignition.gateway.server.WebServerConfigRoutes;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.ssl.SslConfigRoutes;
import com.garvozo.ignition.gateway.ssl.SslManager;
import com.garvozo.ignition.gateway.sync.SyncableRoutes;
import com.garvozo.ignition.gateway.user.ContactTypeRoutes;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;

public final class ConfigRoutes {

    private ConfigRoutes() {
        // Throwing here blocks instantiation even through reflection, so the class is used only
        // through its static mount method.
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    public static void mount(IgnitionGateway gateway, RouteGroup routes) {

        // The SSL and web-server managers are read once from the web resource manager and passed
        // to the route classes that need them.
        WebResourceManagerImpl webResourceManager = gateway.getWebResourceManager();
        SslManager sslManager = webResourceManager.getSslManager();
        WebServerManager webServerManager = webResourceManager.getWebServerManager();

        // Each route class registers its routes on the same group, in the order shown.
        new AlarmJournalRoutes().mount(routes);
        new StoreAndForwardConfigRoutes().mount(routes);

        new IdentityProviderConfigRoutes(gateway).mount(routes);
        new SslConfigRoutes(sslManager).mount(routes);
        new WebServerConfigRoutes(webServerManager).mount(routes);

        new IgnitionExchangeRoutes().mount(routes);

        SyncableRoutes.mount(routes);

        OAuth2ClientConfigRoutes.mount(routes);
        OAuth2SmtpEmailProfileConfigRoutes.mount(routes);

        UserSourceConfigRoutes.mount(routes);
        ContactTypeRoutes.mount(routes);
    }
}
