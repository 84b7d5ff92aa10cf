/*
 * Wraps another route handler and takes one of two paths per request. A request that already has
 * an HTTP session goes straight to the wrapped handler. Any other request gets a generated HTML
 * page whose form re-sends the same method and parameters to the request path with a bridge
 * segment appended. Parameters are read from the body for POST and from the query string for other
 * methods. Failures on either path end in a 500 response and a null return.
 */
package com.garvozo.ignition.gateway.auth.route;

import com.google.common.base.Utf8;
import com.google.common.collect.ImmutableListMultimap;
import com.garvozo.ignition.common.auth.redirect.FormClientRedirect;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.URLEncodedData;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;

public class CrossSiteRouteHandler implements RouteHandler {

    private final RouteHandler handler;
    private final LoggerEx logger;
    private final String pageTitle;

    public CrossSiteRouteHandler(RouteHandler handler, LoggerEx logger, String pageTitle) {
        this.handler = Objects.requireNonNull(handler, "handler cannot be null");
        this.logger = Objects.requireNonNull(logger, "logger cannot be null");
        this.pageTitle = Objects.requireNonNull(pageTitle, "pageTitle cannot be null");
    }

    @Override
    public Object handle(RequestContext req, HttpServletResponse res) throws IOException {
        if (isSameSite(req)) {
            return handleSameSite(req, res);
        } else {
            return handleCrossSite(req, res);
        }
    }

    /**
     * Only checks whether a session already exists; getSession(false) never creates one, so this
     * test leaves the session state unchanged. It is protected so a subclass can supply another
     * test.
     */
    protected boolean isSameSite(RequestContext request) {
        HttpServletRequest httpServletRequest = request.getRequest();
        HttpSession httpSession = httpServletRequest.getSession(false);
        return httpSession != null;
    }

    private Object handleSameSite(RequestContext req, HttpServletResponse res) throws IOException {
        try {
            return handler.handle(req, res);
        } catch (IOException e) {
            // IOException is rethrown unchanged so callers still see I/O failures; any other
            // exception is logged at a rate limit and becomes a 500 with a null result.
            throw e;
        } catch (Exception e) {
            LogUtil.logOncePerMinute(logger, Level.ERROR, Level.DEBUG, "Unexpected problem invoking route handler", e);
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    private Object handleCrossSite(RequestContext req, HttpServletResponse res) throws IOException {
        HttpMethod method = req.getMethod();
        URI relativeRequestUri = req.getRelativeRequestUri();
        URI action;
        URLEncodedData data;
        // The bridge segment is joined without doubling the slash: /idp/cb becomes /idp/cb/bridge,
        // and /idp/cb/ also becomes /idp/cb/bridge.
        String path = relativeRequestUri.getPath();
        if (StringUtils.endsWith(path, "/")) {
            path += "bridge";
        } else {
            path += "/bridge";
        }

        // For POST the action keeps the original query, and the form fields come from the request
        // body.
        if (HttpMethod.POST.equals(method)) {
            try {
                action = new URIBuilder(relativeRequestUri).setPath(path).build();
            } catch (URISyntaxException e) {
                return logUriSyntaxException(e, res, relativeRequestUri, path, "POST");
            }

            String requestBody = req.readBody();
            data = URLEncodedData.parse(requestBody);
        } else {
            // For other methods the query is dropped from the action because its parameters are
            // sent as form fields instead, so they are not repeated in the URL.
            try {
                action = new URIBuilder(relativeRequestUri)
                    .setPath(path)
                    .setCustomQuery(null)
                    .build();
            } catch (URISyntaxException e) {
                return logUriSyntaxException(e, res, relativeRequestUri, path, "GET");
            }
            data = URLEncodedData.parse(relativeRequestUri);
        }

        // The form reuses the request's own method name, so a GET is re-sent as GET and a POST as
        // POST.
        String clientRedirectHtml = FormClientRedirect.builder()
            .setTitle(pageTitle)
            .setAction(action)
            .setMethod(method.toString())
            .setParameters(ImmutableListMultimap.copyOf(data.getAll()))
            .build()
            .toHtml();

        res.setContentType("text/html");
        // The content length is the UTF-8 byte count of the HTML, which differs from its char
        // count whenever the page holds non-ASCII text.
        res.setContentLength(Utf8.encodedLength(clientRedirectHtml));
        PrintWriter writer = res.getWriter();
        writer.println(clientRedirectHtml);
        return null;
    }

    /**
     * Returns null so both call sites can return its result directly. With debug logging on, each
     * failure is logged with the URI and path but no stack trace; otherwise a message with the
     * exception is logged at a rate limit. In both cases a 500 is sent.
     */
    private Object logUriSyntaxException(
        URISyntaxException e,
        HttpServletResponse res,
        URI relativeRequestUri,
        String path,
        String methodName
    ) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debugf(
                "Unable to build HTTP %s action URI from relativeRequestUri '%s' and path '%s'",
                methodName,
                relativeRequestUri,
                path
            );
        } else {
            LogUtil.logOncePerMinute(
                logger,
                Level.ERROR,
                Level.DEBUG,
                "Unable to build HTTP " + methodName + " action URI",
                e
            );
        }
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return null;
    }

}
