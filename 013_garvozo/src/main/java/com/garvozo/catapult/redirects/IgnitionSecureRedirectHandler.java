/*
 * Redirects plain-HTTP requests to HTTPS when the server forces secure redirects. Listed control
 * and ping paths are never redirected. With public-address auto-detection on, Jetty's
 * SecuredRedirectHandler builds the redirect. Otherwise a 302 Location is assembled from the
 * configured public HTTPS port, else the connection's secure port, and the public address, else
 * the request's server name. Returning false lets the next handler serve the request unchanged.
 */
package com.garvozo.catapult.redirects;

import com.garvozo.catapult.IgnitionServer;
import com.garvozo.ignition.gateway.server.WebServerConfig;

import java.util.Objects;
import java.util.Set;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.URIUtil;

public class IgnitionSecureRedirectHandler extends SecuredRedirectHandler {
    /**
     * Matched by exact path only, so a path such as /StatusPing/ with a trailing slash is still
     * redirected.
     */
    private static final Set<String> EXCLUDED_PATHS = Set.of(
        "/StatusPing",
        "/system/ws-control-servlet",
        "/system/ws-datachannel-servlet"
    );

    private final IgnitionServer server;

    public IgnitionSecureRedirectHandler(IgnitionServer server) {
        this.server = Objects.requireNonNull(server, "server cannot be null");
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        HttpURI requestUri = request.getHttpURI();
        String target = requestUri.getPath();

        // if the target path is in the exclusion list, do not perform redirects
        if (target != null && EXCLUDED_PATHS.contains(target)) {
            // False means this handler did not handle the request, so it continues to the next
            // handler over plain HTTP.
            return false;
        }

        if (server.isForceSecureRedirect() && !request.isSecure()) {
            // try to assemble an HTTPS URI for our redirect
            WebServerConfig webServerConfig = server.getWebServerManager().getConfig();
            if (webServerConfig.isAutoDetectPublicAddress()) {
                // use the default implementation
                return super.handle(request, response, callback);
            } else {
                // attempt to perform a smarter redirect using provided values
                Integer httpsPort = webServerConfig.getPublicHttpsPort().orElse(null);
                if (httpsPort == null) {
                    // retrieve the port value from the HTTP configuration
                    HttpConfiguration httpConfig = request.getConnectionMetaData().getHttpConfiguration();
                    // Without an HTTP configuration no secure port can be found, so the request is
                    // refused with 403 rather than redirected to an unknown port.
                    if (httpConfig == null) {
                        // HTTP configuration is required to ensure a valid redirect
                        Response.writeError(
                            request,
                            response,
                            callback,
                            HttpStatus.FORBIDDEN_403,
                            "No http configuration available"
                        );
                        return true;
                    } else {
                        httpsPort = httpConfig.getSecurePort();
                    }
                }

                String address = webServerConfig.getPublicAddress().orElse(null);
                if (address == null) {
                    // fallback to server name
                    address = Request.getServerName(request);
                }

                String url = URIUtil.newURI(
                    HttpScheme.HTTPS.asString(),
                    address,
                    httpsPort,
                    target,
                    requestUri.getQuery()
                );

                response.getHeaders().put(HttpHeader.LOCATION, url);
                response.setStatus(HttpStatus.FOUND_302);
                // Completes the response with no body; returning true marks the request as
                // handled.
                response.write(true, null, callback);
                return true;
            }
        }
        // Reached for secure requests or when forced redirects are off, leaving the request to
        // later handlers.
        return false;
    }
}
