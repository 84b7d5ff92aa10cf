package com.garvozo.catapult.handlers;

import com.garvozo.catapult.filters.GatewayFilter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Servlet-level error page handler applying the same message rules as IgnitionErrorHandler.
 */
public class IgnitionErrorPageErrorHandler extends ErrorPageErrorHandler {

    public IgnitionErrorPageErrorHandler() {
        setShowMessageInTitle(false);
        setShowStacks(false);
        setShowOrigin(false);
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
        // we don't want the Exception to be written out
        Object attribute = request.getAttribute("jakarta.servlet.error.exception");

        // Held so the finally block can restore it for later handlers or logging.
        try {
            request.removeAttribute("jakarta.servlet.error.exception");

            // Without the sendError marker, the message becomes the standard phrase for the code,
            // hiding exception text.
            if (!Boolean.TRUE.equals(request.getAttribute(GatewayFilter.SEND_ERROR_REQUEST_ATTRIBUTE))) {
                // replace the message with the default message representing the status code
                message = HttpStatus.getMessage(code);
            }

            // null for the cause keeps it from being emitted
            return super.generateAcceptableResponse(request, response, callback, contentType, charsets, code, message, null);
        }
        finally {
            // always reset the attribute
            request.setAttribute("jakarta.servlet.error.exception", attribute);
        }
    }
}
