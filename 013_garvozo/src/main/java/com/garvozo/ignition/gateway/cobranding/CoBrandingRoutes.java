/*
 * Serves co-branding CSS and images over HTTP from the current co-branding resource. mount
 * registers four open GET routes that share one concurrency limit and timeout; each handler looks
 * up the resource through IgnitionGateway on every request, so configuration changes apply without
 * remounting. The CSS handler returns its text for the route to send, while the image handlers
 * send a 404 themselves or stream the bytes through sendImage, and return null.
 */
package com.garvozo.ignition.gateway.cobranding;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.NonNull;

/**
 * Routes for Perspective Co-branding web resources. Here they are served from the co-branding configuration
 * resource.
 */
public class CoBrandingRoutes {

    private static final LoggerEx LOG = LogUtil.getLogger("gateway.routes.CoBranding");

    public static final String ROUTE_GROUP_KEY = "co-branding";

    public void mount(@NonNull RouteGroup routes) {
        // These values are used when configuring endpoints used to serve resources used by browser clients.
        int fetchConcurrency = Integer.getInteger("perspective.fetch-concurrency", 25);
        int fetchTimeout = Integer.getInteger("perspective.fetch-timeout", 5000);

        // This route declares text/css, so its handler only has to return the CSS string.
        routes.newRoute(
            "/co-branding.css"
        ).concurrency(fetchConcurrency, fetchTimeout
        ).type("text/css"
        ).method(HttpMethod.GET
        ).accessControl(AccessControlStrategy.OPEN_ROUTE
        ).handler(
            this::getCoBrandingCss
        ).mount();

        routes.newRoute(
            "/logo"
        ).concurrency(fetchConcurrency, fetchTimeout
        ).type(null // Depends on what is provided so it can dynamically accept jpeg or png files
        ).method(HttpMethod.GET
        ).accessControl(AccessControlStrategy.OPEN_ROUTE
        ).handler(
            this::getLogo
        ).mount();

        // The favicon and app icon routes declare image/png, the same type sendImage sets for
        // them.
        routes.newRoute(
            "/favicon.png"
        ).concurrency(fetchConcurrency, fetchTimeout
        ).type("image/png"
        ).method(HttpMethod.GET
        ).accessControl(AccessControlStrategy.OPEN_ROUTE
        ).handler(
            this::getFavicon
        ).mount();

        routes.newRoute(
            "/app.png"
        ).concurrency(fetchConcurrency, fetchTimeout
        ).type("image/png"
        ).method(HttpMethod.GET
        ).accessControl(AccessControlStrategy.OPEN_ROUTE
        ).handler(
            this::getAppIcon
        ).mount();
    }


    private String getCoBrandingCss(RequestContext requestContext, HttpServletResponse httpServletResponse)
        throws IOException {
        CoBrandingResource config = IgnitionGateway.get().getCoBrandingManager().getResource();
        // A disabled configuration answers 404; returning null leaves the response to sendError.
        if (config.enabled()) {
            return CoBrandingManager.getCoBrandingCss(config);
        }
        httpServletResponse.sendError(404, "No co-branding configuration found");
        return null;
    }

    private Object getLogo(RequestContext req, HttpServletResponse res) throws IOException {
        CoBrandingResource config = IgnitionGateway.get().getCoBrandingManager().getResource();

        // An enabled configuration, logo bytes and a logo type are all required; getLogoType
        // throws IllegalArgumentException when the stored type is neither image/jpeg nor
        // image/png.
        if (!config.enabled() || config.logo() == null || config.getLogoType() == null) {
            LOG.debugf("Requested logo does not exist.");
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested logo was not found.");
        } else {
            // The content type comes from the stored logo type, which is why the logo route
            // declared none.
            sendImage(config.logo(), config.getLogoType().toString(), res);
        }

        // returning null because we handle sending the response directly
        return null;
    }

    private Object getFavicon(RequestContext req, HttpServletResponse res) throws IOException {
        CoBrandingResource config = IgnitionGateway.get().getCoBrandingManager().getResource();

        // Only the enabled flag and the bytes are checked; the bytes are sent as PNG whatever they
        // contain.
        if (!config.enabled() || config.favicon() == null) {
            LOG.debugf("Requested favicon does not exist.");
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested favicon was not found.");
        } else {
            sendImage(config.favicon(), "image/png", res);
        }

        // returning null because we handle sending the response directly
        return null;
    }

    private Object getAppIcon(RequestContext req, HttpServletResponse res) throws IOException {
        CoBrandingResource config = IgnitionGateway.get().getCoBrandingManager().getResource();

        if (!config.enabled() || config.appIcon() == null) {
            LOG.debugf("Requested app icon does not exist.");
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested app icon was not found.");
        } else {
            sendImage(config.appIcon(), "image/png", res);
        }

        // returning null because we handle sending the response directly
        return null;
    }

    private void sendImage(ImmutableBytes imageBytes, String imageMimeType, HttpServletResponse response)
        throws IOException {
        // Try-with-resources closes both the image stream and the servlet output stream after the
        // copy, including when the copy fails.
        try (InputStream is = imageBytes.getBytesAsStream();
             OutputStream os = response.getOutputStream()) {
            // The content type is set before any byte is copied, since a header has to be in place
            // before the response is committed.
            response.setContentType(imageMimeType);
            IOUtils.copy(is, os);
        } catch (Exception e) {
            LOG.error("Problem copying image input stream to the servlet response output stream", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
