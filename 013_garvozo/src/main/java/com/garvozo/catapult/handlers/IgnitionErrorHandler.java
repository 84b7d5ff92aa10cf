/*
 * Jetty error handler that writes error pages without leaking details. The constructor turns off
 * the message in the title, stack traces and causes. Each error response goes through
 * generateAcceptableResponse, which wraps the request to hide the stored exception and to strip
 * scheme and host from the URI. It replaces the message with the standard status text unless
 * GatewayFilter's response wrapper recorded an explicit sendError, and it always passes a null
 * cause to the parent.
 */
package com.garvozo.catapult.handlers;

import com.garvozo.catapult.filters.GatewayFilter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;

public class IgnitionErrorHandler extends ErrorHandler {

    public IgnitionErrorHandler() {
        setShowMessageInTitle(false);
        setShowStacks(false);
        setShowCauses(false);
    }

    private static class RequestWrapper extends Request.Wrapper {
        private RequestWrapper(Request wrapped) {
            super(wrapped);
        }

        @Override
        public Object getAttribute(String name) {
            // StringUtils.equals is null-safe, so a null attribute name falls through to the
            // wrapped request.
            if (StringUtils.equals("org.eclipse.jetty.server.error_exception", name)) {
                // do not output the exception
                return null;
            } else {
                return super.getAttribute(name);
            }
        }

        @Override
        public HttpURI getHttpURI() {
            // return a URI without scheme, host and port so it does not leak information
            return HttpURI
                .build(super.getHttpURI())
                .scheme((String) null)
                .host(null)
                .port(0)
                .asImmutable();
        }
    }

    @Override
    protected boolean generateAcceptableResponse(
        Request request,
        Response response,
        Callback callback,
        String contentType,
        List<Charset> charsets,
        int code,
        String message,
        Throwable cause
    ) throws IOException {
        RequestWrapper requestWrapper = new RequestWrapper(request);
        // Only an explicit sendError keeps its message; otherwise, for example, code 404 gets
        // HttpStatus's standard text for 404, whatever message the caller passed.
        if (!Boolean.TRUE.equals(request.getAttribute(GatewayFilter.SEND_ERROR_REQUEST_ATTRIBUTE))) {
            // replace the message with the default message representing the status code
            message = HttpStatus.getMessage(code);
        }
        // explicitly pass null for Throwable cause to keep it from being emitted
        return super.generateAcceptableResponse(
            requestWrapper,
            response,
            callback,
            contentType,
            charsets,
            code,
            message,
            null
        );
    }
}
