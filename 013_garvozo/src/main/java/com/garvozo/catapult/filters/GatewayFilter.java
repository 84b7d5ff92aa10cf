/*
 * Wraps each incoming servlet request and response before passing them down the filter chain, and
 * exposes the current request to code running on the same thread. When the web server config asks
 * for host-name resolution, the request is wrapped so that getRemoteHost does a reverse DNS
 * lookup, once per request. When error details are hidden, the response is wrapped so that any
 * sendError call sets SEND_ERROR_REQUEST_ATTRIBUTE on the request, which the error handlers read.
 * The request is stored in a thread-local only while the chain runs and is removed afterwards.
 */
package com.garvozo.catapult.filters;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Objects;
import java.util.Optional;

public class GatewayFilter extends HttpFilter {
    /**
     * Set to Boolean true by ResponseWrapper.sendError; the error handlers keep the caller's
     * message only when this attribute is true.
     */
    public static final String SEND_ERROR_REQUEST_ATTRIBUTE = "__SEND_ERROR__";

    /**
     * Holds the request only while doFilter runs the chain; removing it in finally keeps a reused
     * thread from returning a stale request.
     */
    private static final ThreadLocal<HttpServletRequest> REQUEST_THREAD_LOCAL = new ThreadLocal<>();
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(GatewayFilter.class);
    /**
     * Read once when the class loads, so later changes to the system property take effect only
     * after a restart.
     */
    private static final boolean HTTP_HIDE_ERROR_DETAILS =
        !SystemProps.HTTP_EXPOSE_ERROR_DETAILS.getValue();

    private static class RequestWrapper extends HttpServletRequestWrapper {
        private String remoteHost;

        private RequestWrapper(HttpServletRequest request) {
            super(request);
        }

        /**
         * Reverse-resolves the client IP through InetAddress; any exception, including a failed
         * lookup, falls back to the container's own remote host.
         */
        private String doGetRemoteHost() {
            try {
                String remoteAddr = getRemoteAddr();
                InetAddress resolved = InetAddress.getByName(remoteAddr);
                return resolved.getCanonicalHostName();
            }
            catch (Exception e) {
                LOG.debug("Unable to get remote host", e);
                return super.getRemoteHost();
            }
        }

        @Override
        public String getRemoteHost() {
            // The first call does the lookup and later calls reuse the cached name, so DNS is
            // queried once per wrapped request.
            if (remoteHost == null) {
                remoteHost = doGetRemoteHost();
            }
            return remoteHost;
        }
    }

    private static class ResponseWrapper extends HttpServletResponseWrapper {
        private final HttpServletRequest request;

        private ResponseWrapper(HttpServletRequest request, HttpServletResponse response) {
            super(response);
            this.request = Objects.requireNonNull(request, "request cannot be null");
        }

        @Override
        public void sendError(int sc) throws IOException {
            super.sendError(sc);
            request.setAttribute(SEND_ERROR_REQUEST_ATTRIBUTE, true);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            super.sendError(sc, msg);
            request.setAttribute(SEND_ERROR_REQUEST_ATTRIBUTE, true);
        }
    }

    @Override
    protected void doFilter(
        HttpServletRequest req,
        HttpServletResponse res,
        FilterChain chain
    ) throws IOException, ServletException {

        HttpServletResponse filteredResponse = res;

        // Read on every request, so a change to the resolve-host-names setting applies to the next
        // request without a restart.
        boolean resolveHostNames =
            IgnitionGateway
                .get()
                .getWebResourceManager()
                .getWebServerManager()
                .getConfig()
                .isResolveHostNames();

        if (resolveHostNames) {
            req = new RequestWrapper(req);
        }

        if (HTTP_HIDE_ERROR_DETAILS) {
            // Receives req after the optional wrapping, so the attribute set on sendError reaches
            // the same request the error handler later sees.
            filteredResponse = new ResponseWrapper(req, filteredResponse);
        }

        REQUEST_THREAD_LOCAL.set(req);

        try {
            chain.doFilter(req, filteredResponse);
        } finally {
            REQUEST_THREAD_LOCAL.remove();
        }
    }

    /**
     * Returns empty when called from a thread that is not currently inside doFilter.
     */
    public static Optional<HttpServletRequest> getServletRequest() {
        HttpServletRequest request = REQUEST_THREAD_LOCAL.get();
        return Optional.ofNullable(request);
    }
}
