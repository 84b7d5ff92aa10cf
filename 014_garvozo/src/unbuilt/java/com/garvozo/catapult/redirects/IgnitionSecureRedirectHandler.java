package com.garvozo.catapult.redirects;

import com.garvozo.catapult.IgnitionServer;
import com.garvozo.ignition.gateway.server.WebServerConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.util.URIUtil;

/**
 * Redirects plain HTTP requests to HTTPS when the server forces secure redirects, using the
 * configured public address and port if there are any.
 */
public class IgnitionSecureRedirectHandler extends SecuredRedirectHandler {

    private final IgnitionServer server;

    public IgnitionSecureRedirectHandler(IgnitionServer server) {
        this.server = server;
    }

    // adapted from org.eclipse.jetty.server.handler.SecuredRedirectHandler#handle
    // with support for auto-detect being enabled
    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response)
            throws IOException, ServletException {

        // always allow /StatusPing to pass w/o redirect
        if (StringUtils.equals(target, "/StatusPing")) {
            // Returning without calling setHandled leaves the request for the next handler. The
            // same applies to the other early returns.
            return;
        }

        // bypass processing
        if (!server.isForceSecureRedirect()) {
            return;
        }

        if (baseRequest.isSecure()) {
            return; // only perform this for unsecured requests, bypass
        }

        // The public address and HTTPS port come from the gateway web server config, not from the
        // connector.
        final WebServerConfig webServerConfig = server.getWebServerManager().getConfig();

        if (webServerConfig.isAutoDetectPublicAddress()) {

            // since we're using the auto-detect, we want to force the redirect using the handler's logic,
            // which uses the host name in the initial request as the base for the secured URL.
            super.handle(target, baseRequest, request, response);

        } else {

            // get the configured https port.
            Integer port = webServerConfig.getPublicHttpsPort();

            // When no public HTTPS port is configured, this falls back to the secure port of the
            // connector that received the request.
            if (port == null) { // default to the local internal secured port, from the HttpConfiguration scheme/port settings
                HttpChannel httpChannel = baseRequest.getHttpChannel();
                if (httpChannel == null) {
                    // Without a channel the request passes through without being redirected.
                    return; // no HTTP channel available...bail
                }
                HttpConfiguration httpConfig = httpChannel.getHttpConfiguration();
                if (httpConfig == null) {
                    // Without an HTTP configuration, the request is refused with 403 rather than
                    // being served over plain HTTP.
                    response.sendError(HttpStatus.FORBIDDEN_403, "No http configuration available");
                    return;
                }
                port = httpConfig.getSecurePort();
            }

            String host = webServerConfig.getPublicAddress();

            // When no public address is configured, the host the client used in its request is
            // kept.
            if (host == null) { // default to the local server name (host name) from the initial request
                host = baseRequest.getServerName();
            }

            // The path and query string are preserved, so the client lands on the same resource
            // over HTTPS.
            String url = URIUtil.newURI(HttpScheme.HTTPS.asString(), host, port, baseRequest.getRequestURI(),
                    baseRequest.getQueryString());
            response.setContentLength(0);
            response.sendRedirect(url);
            // Marking the request handled stops later handlers from serving it over plain HTTP.
            baseRequest.setHandled(true); //target is handled.
        }
    }
}
